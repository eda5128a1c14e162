-- The component's own tables for the workflow engine and the metadata picker.
-- Each table's key is pk1; columns ending in _pk1 hold the pk1 of the row they refer to.
CREATE TABLE IF NOT EXISTS cms_wf_workflow (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(333),
  description CLOB
);
CREATE TABLE IF NOT EXISTS cms_wf_stage (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  workflow_pk1 BIGINT,
  title VARCHAR(333),
  position INT DEFAULT 0 NOT NULL
);
CREATE INDEX IF NOT EXISTS cms_wf_stage_workflow_ix ON cms_wf_stage (workflow_pk1);
-- Plain workflow tasks and file tasks, told apart by type (WORKFLOWTASK, FILETASK).
CREATE TABLE IF NOT EXISTS cms_wf_task (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  stage_pk1 BIGINT,
  type VARCHAR(20) DEFAULT 'WORKFLOWTASK' NOT NULL,
  title VARCHAR(333),
  description CLOB,
  status VARCHAR(20) DEFAULT 'NONE',
  due_date TIMESTAMP
);
CREATE INDEX IF NOT EXISTS cms_wf_task_stage_ix ON cms_wf_task (stage_pk1);
CREATE TABLE IF NOT EXISTS cms_wf_assignment (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_pk1 BIGINT NOT NULL,
  users_pk1 BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS cms_wf_assignment_task_ix ON cms_wf_assignment (task_pk1);
CREATE INDEX IF NOT EXISTS cms_wf_assignment_user_ix ON cms_wf_assignment (users_pk1);
CREATE TABLE IF NOT EXISTS cms_wf_task_course (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_pk1 BIGINT NOT NULL,
  crsmain_pk1 BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS cms_wf_task_course_task_ix ON cms_wf_task_course (task_pk1);
CREATE TABLE IF NOT EXISTS cms_wf_task_course_role (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_pk1 BIGINT NOT NULL,
  course_role VARCHAR(50) NOT NULL
);
CREATE INDEX IF NOT EXISTS cms_wf_task_course_role_task_ix ON cms_wf_task_course_role (task_pk1);
-- Files attached to tasks, by storage entry id; task_pk1 is a plain or a file task.
CREATE TABLE IF NOT EXISTS cms_wf_file (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_pk1 BIGINT NOT NULL,
  file_entry_id VARCHAR(255),
  file_entry_path VARCHAR(1000)
);
CREATE INDEX IF NOT EXISTS cms_wf_file_task_ix ON cms_wf_file (task_pk1);
CREATE TABLE IF NOT EXISTS cms_wf_comment (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  task_pk1 BIGINT NOT NULL,
  users_pk1 BIGINT,
  comment_text CLOB,
  date_added TIMESTAMP
);
CREATE INDEX IF NOT EXISTS cms_wf_comment_task_ix ON cms_wf_comment (task_pk1);
-- Metadata picker: one display preference per object (content item, message, attachment) and area,
-- and the attributes picked for it in picking order.
CREATE TABLE IF NOT EXISTS cms_md_picker_pref (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  entity_pk1 BIGINT NOT NULL,
  content_area VARCHAR(50),
  in_synch BOOLEAN DEFAULT FALSE NOT NULL,
  metadata_format VARCHAR(50)
);
CREATE INDEX IF NOT EXISTS cms_md_picker_pref_entity_ix ON cms_md_picker_pref (entity_pk1);
CREATE TABLE IF NOT EXISTS cms_md_picker_value (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  entity_pk1 BIGINT NOT NULL,
  content_area VARCHAR(50),
  field_pk1 BIGINT,
  label VARCHAR(1000),
  attribute_name VARCHAR(1000),
  attribute_value CLOB,
  position INT DEFAULT 0 NOT NULL
);
CREATE INDEX IF NOT EXISTS cms_md_picker_value_entity_ix ON cms_md_picker_value (entity_pk1);
