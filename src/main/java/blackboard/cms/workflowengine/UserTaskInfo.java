/*
 * Flattens one assignment and its task into a single entry of a user's task list. The user and
 * assignment ids come from the assignment; the task id, stage, type, title, status and due date
 * come from the task. Values are read once at construction, and the setters let a caller fill an
 * empty instance instead.
 */
package blackboard.cms.workflowengine;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * One entry of a user's task list: a task the user is assigned to, plain or file task.
 */
public class UserTaskInfo
{
  private Id _userId;
  private Id _assignmentId;
  private Id _taskId;
  private Id _stageId;
  private WorkflowFileTask.Type _taskType;
  private String _title;
  private WorkflowFileTask.Status _status;
  private Calendar _dueDate;

  /**
   * Empty entry for callers that set each field themselves; every field starts null.
   */
  public UserTaskInfo()
  {
  }

  public UserTaskInfo(WorkflowAssignment assignment, WorkflowFileTask task)
  {
    _userId = assignment.getUserId();
    _assignmentId = assignment.getId();
    _taskId = task.getId();
    // The stage id comes from the task, since the assignment records only its user and task.
    _stageId = task.getWorkFlowStageId();
    _taskType = task.getType();
    _title = task.getTitle();
    _status = task.getStatus();
    // Not cloned: this shares the task's own Calendar object, unlike WorkflowFileTask.copyFields,
    // which clones it.
    _dueDate = task.getDueDate();
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getAssignmentId()
  {
    return _assignmentId;
  }

  public void setAssignmentId(Id assignmentId)
  {
    _assignmentId = assignmentId;
  }

  public Id getTaskId()
  {
    return _taskId;
  }

  public void setTaskId(Id taskId)
  {
    _taskId = taskId;
  }

  public Id getStageId()
  {
    return _stageId;
  }

  public void setStageId(Id stageId)
  {
    _stageId = stageId;
  }

  public WorkflowFileTask.Type getTaskType()
  {
    return _taskType;
  }

  public void setTaskType(WorkflowFileTask.Type taskType)
  {
    _taskType = taskType;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public WorkflowFileTask.Status getStatus()
  {
    return _status;
  }

  public void setStatus(WorkflowFileTask.Status status)
  {
    _status = status;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate(Calendar dueDate)
  {
    _dueDate = dueDate;
  }
}
