-- Installed plug-ins, read by blackboard.platform.plugin.PlugInDbLoader.
CREATE TABLE IF NOT EXISTS plugins (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  vendor_id VARCHAR(255) NOT NULL,
  handle VARCHAR(255) NOT NULL,
  CONSTRAINT plugins_vendor_handle_uk UNIQUE (vendor_id, handle)
);
