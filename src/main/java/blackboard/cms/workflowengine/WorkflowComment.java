/*
 * Maps one row of cms_wf_comment: which user commented on which task, the text and when it was
 * added. The task and the user are held only as ids, with @RefersTo naming WorkflowTask and User;
 * nothing in this class loads those objects. WorkflowTaskFull keeps a list of these comments for
 * its task.
 */
package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A comment a user left on a task.
 */
@Table("cms_wf_comment")
public class WorkflowComment extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowComment.class);

  @Column(value = "task_pk1", def = "taskId")
  @RefersTo(WorkflowTask.class)
  Id _taskId;

  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  Id _userId;

  @Column(value = "comment_text", def = "comment")
  String _comment;

  /**
   * Nothing in this class fills in the date, so whoever creates a comment must set it.
   */
  @Column(value = "date_added", def = "dateAdded")
  Calendar _dateAdded;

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

  public String getComment()
  {
    return _comment;
  }

  public void setComment(String comment)
  {
    _comment = comment;
  }

  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  public void setDateAdded(Calendar dateAdded)
  {
    _dateAdded = dateAdded;
  }
}
