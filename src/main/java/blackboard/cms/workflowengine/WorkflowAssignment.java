package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A user assigned to a task. The user's names are not stored with the assignment; the full task
 * load fills them in from the user row.
 */
@Table("cms_wf_assignment")
public class WorkflowAssignment extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowAssignment.class);

  @Column(value = "task_pk1", def = "taskId")
  @RefersTo(WorkflowTask.class)
  Id _taskId;

  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  Id _userId;

  private String _userName;
  private String _userFullName;

  public WorkflowAssignment()
  {
  }

  /**
   * A new assignment (no id) of the same user to the given task.
   */
  public WorkflowAssignment(WorkflowAssignment assignment, Id taskId)
  {
    _taskId = taskId;
    _userId = assignment._userId;
    _userName = assignment._userName;
    _userFullName = assignment._userFullName;
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getTaskId()
  {
    return _taskId;
  }

  public void setTaskId(Id taskId)
  {
    _taskId = taskId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getUserFullName()
  {
    return _userFullName;
  }

  public void setUserFullName(String userFullName)
  {
    _userFullName = userFullName;
  }
}
