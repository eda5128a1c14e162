/*
 * Creates one WorkflowTaskManagerImpl when the class initializes and returns that same instance on
 * every getInstance call.
 */
package blackboard.cms.workflowengine.service;

import blackboard.cms.workflowengine.service.impl.WorkflowTaskManagerImpl;

/**
 * Hands out the one task manager.
 */
public class WorkflowTaskManagerFactory
{
  private static final WorkflowTaskManager INSTANCE = new WorkflowTaskManagerImpl();

  private WorkflowTaskManagerFactory()
  {
  }

  public static WorkflowTaskManager getInstance()
  {
    return INSTANCE;
  }
}
