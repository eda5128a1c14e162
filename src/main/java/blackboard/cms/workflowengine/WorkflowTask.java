package blackboard.cms.workflowengine;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A plain workflow task (type WORKFLOWTASK). It is stored in the same table as file tasks, but
 * its ids carry their own data type, which the task managers use to pick the loader.
 */
@Table("cms_wf_task")
public class WorkflowTask extends WorkflowFileTask
{
  public static final DataType DATA_TYPE = new DataType(WorkflowTask.class);

  public WorkflowTask()
  {
  }

  /**
   * A new task (no id, no files) with the fields of the given task, placed in the given stage.
   */
  public WorkflowTask(WorkflowTask task, Id stageId)
  {
    copyFields(task);
    setWorkFlowStageId(stageId);
  }

  /**
   * Copies every field of the given task, its id and files included.
   */
  protected WorkflowTask(WorkflowTask task)
  {
    super(task);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
