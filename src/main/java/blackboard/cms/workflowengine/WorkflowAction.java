package blackboard.cms.workflowengine;

/**
 * An action attached to the entry or exit of a stage. Stages do not run actions yet.
 */
public interface WorkflowAction
{
}
