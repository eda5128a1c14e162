/*
 * Creates one WorkflowManagerImpl when the class loads and returns that same instance from every
 * getInstance call.
 */
package blackboard.cms.workflowengine.service;

import blackboard.cms.workflowengine.service.impl.WorkflowManagerImpl;

/**
 * Hands out the one workflow manager.
 */
public class WorkflowManagerFactory
{
  private static final WorkflowManager INSTANCE = new WorkflowManagerImpl();

  private WorkflowManagerFactory()
  {
  }

  public static WorkflowManager getInstance()
  {
    return INSTANCE;
  }
}
