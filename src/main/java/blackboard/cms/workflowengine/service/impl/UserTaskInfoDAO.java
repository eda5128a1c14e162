package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.UserTaskInfo;
import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a user's task list from the user's assignments and the tasks they point to.
 */
public class UserTaskInfoDAO
{
  private static final WorkflowAssignmentDAO assignmentDAO = new WorkflowAssignmentDAO();
  private static final WorkflowFileTaskDAO taskDAO = new WorkflowFileTaskDAO();

  /**
   * Every task, plain or file task, the user is assigned to, in assignment order. Assignments
   * whose task is gone are skipped. The task id of a plain task carries the WorkflowTask data
   * type, that of a file task the WorkflowFileTask one, as the task managers expect.
   */
  public List<UserTaskInfo> loadByUserId(Id userId)
  {
    List<UserTaskInfo> result = new ArrayList<UserTaskInfo>();
    for (WorkflowAssignment assignment : assignmentDAO.loadByUserId(userId))
    {
      WorkflowFileTask task = taskDAO.loadById(assignment.getTaskId());
      if (task != null)
      {
        UserTaskInfo info = new UserTaskInfo(assignment, task);
        if (task.getType() == WorkflowFileTask.Type.WORKFLOWTASK)
        {
          info.setTaskId(toPlainTaskId(task.getId()));
        }
        result.add(info);
      }
    }
    return result;
  }

  /**
   * The user's tasks whose status is selected: NOT_STARTED by isNotStarted, IN_PROGRESS by
   * isInProgress, COMPLETE by isComplete. Tasks with status NONE (workflow not running) are never
   * listed.
   */
  public List<UserTaskInfo> loadByUserIdAndTaskStatus(Id userId, boolean isNotStarted, boolean isInProgress,
                                                      boolean isComplete)
  {
    List<UserTaskInfo> result = new ArrayList<UserTaskInfo>();
    for (UserTaskInfo info : loadByUserId(userId))
    {
      WorkflowFileTask.Status status = info.getStatus();
      if ((isNotStarted && status == WorkflowFileTask.Status.NOT_STARTED)
          || (isInProgress && status == WorkflowFileTask.Status.IN_PROGRESS)
          || (isComplete && status == WorkflowFileTask.Status.COMPLETE))
      {
        result.add(info);
      }
    }
    return result;
  }

  private static Id toPlainTaskId(Id taskId)
  {
    try
    {
      return Id.generateId(WorkflowTask.DATA_TYPE, taskId.toExternalString());
    }
    catch (PersistenceException e)
    {
      return taskId;
    }
  }
}
