-- Attempts of a course whose QTI result data has essay attachments.
-- Columns: 1 attempt pk1, 2 QTI result data pk1, 3 group attempt pk1 (NULL unless a group attempt).
SELECT a.pk1, q.pk1, a.group_attempt_pk1
  FROM attempts a
  JOIN qti_result_data q ON q.pk1 = a.qti_result_data_pk1
 WHERE a.crsmain_pk1 = :courseId
   AND q.essay_attachment_ind = 'Y'
 ORDER BY a.pk1
