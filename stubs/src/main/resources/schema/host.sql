-- Stand-in for the host platform's tables that the component's own SQL reads; the host stand-in's
-- user, course, membership and attempt loaders keep their objects in these rows.
CREATE TABLE IF NOT EXISTS users (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(100) NOT NULL,
  batch_uid VARCHAR(256),
  firstname VARCHAR(100),
  middlename VARCHAR(100),
  lastname VARCHAR(100),
  email VARCHAR(256),
  system_role VARCHAR(50),
  portal_role_id VARCHAR(100),
  available_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  row_status INT DEFAULT 0 NOT NULL,
  dtcreated TIMESTAMP,
  dtmodified TIMESTAMP
);
CREATE INDEX IF NOT EXISTS users_user_id_ix ON users (user_id);
CREATE TABLE IF NOT EXISTS courses (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  course_id VARCHAR(100) NOT NULL,
  batch_uid VARCHAR(256),
  title VARCHAR(333),
  description CLOB,
  service_level VARCHAR(20) DEFAULT 'FULL' NOT NULL,
  allow_guests_ind CHAR(1) DEFAULT 'N' NOT NULL,
  allow_observers_ind CHAR(1) DEFAULT 'N' NOT NULL,
  available_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  banner_image VARCHAR(1000),
  row_status INT DEFAULT 0 NOT NULL,
  dtcreated TIMESTAMP,
  dtmodified TIMESTAMP
);
CREATE INDEX IF NOT EXISTS courses_course_id_ix ON courses (course_id);
CREATE TABLE IF NOT EXISTS course_users (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  crsmain_pk1 BIGINT NOT NULL,
  users_pk1 BIGINT NOT NULL,
  role VARCHAR(10) DEFAULT 'S' NOT NULL,
  available_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  row_status INT DEFAULT 0 NOT NULL,
  dtcreated TIMESTAMP,
  dtmodified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS qti_result_data (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  crsmain_pk1 BIGINT,
  essay_attachment_ind CHAR(1) DEFAULT 'N' NOT NULL,
  data CLOB
);
CREATE TABLE IF NOT EXISTS attempts (
  pk1 BIGINT AUTO_INCREMENT PRIMARY KEY,
  crsmain_pk1 BIGINT NOT NULL,
  users_pk1 BIGINT,
  qti_result_data_pk1 BIGINT,
  group_attempt_pk1 BIGINT,
  attempt_date TIMESTAMP
);
