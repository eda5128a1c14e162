package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A task of a stage. Plain workflow tasks and file tasks share one table and are told apart by
 * their type; the stage manager sets the type when it saves a task.
 */
@Table("cms_wf_task")
public class WorkflowFileTask extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowFileTask.class);

  /**
   * Kind of task, stored in the type column.
   */
  public enum Type
  {
    WORKFLOWTASK, FILETASK
  }

  /**
   * Progress of a task. NONE is the state of a task whose workflow is not running.
   */
  public enum Status
  {
    NONE, NOT_STARTED, IN_PROGRESS, COMPLETE
  }

  @Column(value = "stage_pk1", def = "workFlowStageId")
  @RefersTo(WorkflowStage.class)
  Id _workFlowStageId;

  @Column(value = "type", def = "type")
  Type _type = Type.WORKFLOWTASK;

  @Column(value = "title", def = "title")
  String _title;

  @Column(value = "description", def = "description")
  String _description;

  @Column(value = "status", def = "status")
  Status _status = Status.NONE;

  @Column(value = "due_date", def = "dueDate")
  Calendar _dueDate;

  /**
   * The files attached to the task. They are kept in their own table and are not part of the
   * task row.
   */
  private List<WorkflowFile> _files = new ArrayList<WorkflowFile>();

  public WorkflowFileTask()
  {
  }

  /**
   * Copies the stored fields of the given task, its id included, and its file list.
   */
  protected WorkflowFileTask(WorkflowFileTask task)
  {
    setId(task.getId());
    copyFields(task);
    setFiles(task.getFiles());
  }

  /**
   * Copies the stored fields other than the id.
   */
  protected void copyFields(WorkflowFileTask task)
  {
    _workFlowStageId = task._workFlowStageId;
    _type = task._type;
    _title = task._title;
    _description = task._description;
    _status = task._status;
    _dueDate = task._dueDate == null ? null : (Calendar) task._dueDate.clone();
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getWorkFlowStageId()
  {
    return _workFlowStageId;
  }

  public void setWorkFlowStageId(Id workFlowStageId)
  {
    _workFlowStageId = workFlowStageId;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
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

  /**
   * Never null; empty when no files are loaded or attached.
   */
  public List<WorkflowFile> getFiles()
  {
    return _files;
  }

  public void setFiles(List<WorkflowFile> files)
  {
    _files = new ArrayList<WorkflowFile>();
    if (files != null)
    {
      _files.addAll(files);
    }
  }
}
