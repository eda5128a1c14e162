package blackboard.cms.workflowengine;

import blackboard.persist.Id;

/**
 * The group of users assigned to a task, as a storage principal. File rights granted to a task
 * are kept on the entries under this principal id.
 */
public class WorkflowTaskGroup
{
  public static final String PRINCIPAL_PREFIX = "G:WT:";

  private final Id _taskId;

  public WorkflowTaskGroup(Id taskId)
  {
    _taskId = taskId;
  }

  public Id getTaskId()
  {
    return _taskId;
  }

  /**
   * "G:WT:" followed by the task id's external string, e.g. "G:WT:_12_1".
   */
  public String getPrincipalID()
  {
    return PRINCIPAL_PREFIX + _taskId.toExternalString();
  }
}
