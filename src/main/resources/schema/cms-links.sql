-- Links from course objects (content items, assessments, messages...) to content system resources.
-- Ids are kept as pk1 and data type name; version 0 stands for the resource as it is.
CREATE TABLE IF NOT EXISTS cs_resource_link (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  course_pk1 BIGINT,
  course_data_type VARCHAR(255),
  parent_pk1 BIGINT NOT NULL,
  parent_data_type VARCHAR(255) NOT NULL,
  resource_id VARCHAR(255) NOT NULL,
  resource_version INT DEFAULT 0 NOT NULL,
  storage_type VARCHAR(16) DEFAULT 'PUBLIC' NOT NULL
);
CREATE INDEX IF NOT EXISTS cs_resource_link_ie1 ON cs_resource_link (resource_id);
CREATE INDEX IF NOT EXISTS cs_resource_link_ie2 ON cs_resource_link (parent_pk1);
CREATE INDEX IF NOT EXISTS cs_resource_link_ie3 ON cs_resource_link (course_pk1);

-- Alignments of content system resources and course items to goals, by the item's external id.
CREATE TABLE IF NOT EXISTS cs_item_alignment (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  item_id VARCHAR(255) NOT NULL,
  goal_id VARCHAR(255) NOT NULL
);
CREATE INDEX IF NOT EXISTS cs_item_alignment_ie1 ON cs_item_alignment (item_id);
