/*
 * Unchecked, so callers need not catch it, although WorkflowStageManager.stopWorkflow still
 * declares it.
 */
package blackboard.cms.workflowengine;

/**
 * Unchecked failure of a workflow operation.
 */
public class WorkflowException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public WorkflowException(String message)
  {
    super(message);
  }

  public WorkflowException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
