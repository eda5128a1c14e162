-- Size of the stored versions of the files below a folder, per MIME type.
-- Columns: 1 total size, 2 MIME type. No rows when the folder holds no files.
SELECT SUM(v.FILE_SIZE), f.MIME_TYPE
  FROM XYF_URLS d
  JOIN XYF_URLS u
    ON LEFT(u.FILE_NAME, LENGTH(d.FILE_NAME) + 1) = CONCAT(d.FILE_NAME, '/')
    OR (d.FILE_NAME = '/' AND u.FILE_ID <> d.FILE_ID)
  JOIN XYF_FILES f ON f.FILE_ID = u.FILE_ID
  JOIN XYF_FILE_VERSIONS v ON v.FILE_ID = u.FILE_ID
 WHERE d.FILE_ID = :file_id1
 GROUP BY f.MIME_TYPE
