-- Saved searches (blackboard.cms.search.SavedSearch, map blackboard.cms.search.impl.SavedSearchDbMap).
CREATE TABLE IF NOT EXISTS cms_saved_search (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  users_pk1 BIGINT NOT NULL,
  title VARCHAR(255),
  search_type VARCHAR(64),
  search_properties CLOB
);
CREATE INDEX IF NOT EXISTS cms_saved_search_user_ie ON cms_saved_search (users_pk1);
CREATE INDEX IF NOT EXISTS cms_saved_search_type_ie ON cms_saved_search (search_type);
