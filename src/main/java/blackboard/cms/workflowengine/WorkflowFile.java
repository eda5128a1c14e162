package blackboard.cms.workflowengine;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A content-system file attached to a task, kept by its storage entry id ("xid") and base name.
 */
@Table("cms_wf_file")
public class WorkflowFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowFile.class);

  /**
   * Plain or file task; the id's data type tells which, but only its key is stored.
   */
  @Column(value = "task_pk1", def = "taskId")
  Id _taskId;

  @Column(value = "file_entry_id", def = "fileEntryId")
  String _fileEntryId;

  @Column(value = "file_entry_path", def = "fileEntryPath")
  String _fileEntryPath;

  public WorkflowFile()
  {
  }

  /**
   * A new attachment (no id) of the same file to the given task.
   */
  public WorkflowFile(WorkflowFile file, Id taskId)
  {
    _taskId = taskId;
    _fileEntryId = file._fileEntryId;
    _fileEntryPath = file._fileEntryPath;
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

  public String getFileEntryId()
  {
    return _fileEntryId;
  }

  public void setFileEntryId(String fileEntryId)
  {
    _fileEntryId = fileEntryId;
  }

  public String getFileEntryPath()
  {
    return _fileEntryPath;
  }

  public void setFileEntryPath(String fileEntryPath)
  {
    _fileEntryPath = fileEntryPath;
  }
}
