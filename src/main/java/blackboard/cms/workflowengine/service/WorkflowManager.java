package blackboard.cms.workflowengine.service;

import blackboard.cms.workflowengine.WorkflowStageFull;
import blackboard.persist.Id;

import java.util.List;

/**
 * Workflow-level service.
 */
public interface WorkflowManager
{
  /**
   * The stages of the workflow in position order, each with its plain tasks loaded in full.
   */
  List<WorkflowStageFull> getStagesFull(Id workflowId);
}
