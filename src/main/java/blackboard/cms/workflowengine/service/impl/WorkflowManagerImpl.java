/*
 * Implements WorkflowManager by passing getStagesFull straight to a shared WorkflowStageDAO. That
 * DAO returns the workflow's stages in position order, each with its plain tasks loaded in full.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowStageFull;
import blackboard.cms.workflowengine.service.WorkflowManager;
import blackboard.persist.Id;

import java.util.List;

/**
 * Workflow-level service over the stage DAO.
 */
public class WorkflowManagerImpl implements WorkflowManager
{
  private static final WorkflowStageDAO stageDAO = new WorkflowStageDAO();

  public List<WorkflowStageFull> getStagesFull(Id workflowId)
  {
    return stageDAO.loadByWorkflowIdFull(workflowId);
  }
}
