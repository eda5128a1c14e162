package blackboard.cms.workflowengine;

/**
 * One recorded change of a task. Task changes are not recorded yet.
 */
public class WorkflowTaskChange
{
}
