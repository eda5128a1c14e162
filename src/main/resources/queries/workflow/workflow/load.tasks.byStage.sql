-- The plain (WORKFLOWTASK) tasks of a stage, each with its assignments (and the assigned users'
-- names), courses (and their batch uids) and course roles: one row per combination, the rows of
-- each task together, tasks in id order.
-- Maps, in order: cms_wf_task, cms_wf_assignment, cms_wf_task_course, cms_wf_task_course_role.
SELECT t.*, a.*, tc.*, tr.*,
       u.user_id AS user_name, u.firstname AS user_firstname, u.lastname AS user_lastname,
       c.batch_uid AS course_batch_uid
  FROM cms_wf_task t
  LEFT JOIN cms_wf_assignment a ON a.task_pk1 = t.pk1
  LEFT JOIN users u ON u.pk1 = a.users_pk1
  LEFT JOIN cms_wf_task_course tc ON tc.task_pk1 = t.pk1
  LEFT JOIN courses c ON c.pk1 = tc.crsmain_pk1
  LEFT JOIN cms_wf_task_course_role tr ON tr.task_pk1 = t.pk1
 WHERE t.stage_pk1 = :stage_id
   AND t.type = 'WORKFLOWTASK'
 ORDER BY t.pk1, a.pk1, tc.pk1, tr.pk1
