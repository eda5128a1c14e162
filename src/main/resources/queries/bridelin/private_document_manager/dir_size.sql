-- Total size of the stored versions of every file below a folder, 0 when it holds none.
-- The folder is found by its file id among the storage URLs; the files below it are the URLs whose
-- full name starts with the folder's name and "/".
SELECT COALESCE(SUM(v.FILE_SIZE), 0)
  FROM XYF_URLS d
  JOIN XYF_URLS u
    ON LEFT(u.FILE_NAME, LENGTH(d.FILE_NAME) + 1) = CONCAT(d.FILE_NAME, '/')
    OR (d.FILE_NAME = '/' AND u.FILE_ID <> d.FILE_ID)
  JOIN XYF_FILE_VERSIONS v ON v.FILE_ID = u.FILE_ID
 WHERE d.FILE_ID = :file_id
