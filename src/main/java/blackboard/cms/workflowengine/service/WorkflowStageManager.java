/*
 * Declares the stage-level operations: reading a stage alone or with its tasks; saving, copying,
 * removing and setting its tasks; resetting it; attaching entry and exit actions; stopping a
 * workflow; and matching a task against a stage, by id or by task object.
 */
package blackboard.cms.workflowengine.service;

import blackboard.cms.workflowengine.Workflow;
import blackboard.cms.workflowengine.WorkflowAction;
import blackboard.cms.workflowengine.WorkflowException;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowStage;
import blackboard.cms.workflowengine.WorkflowStageFull;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * Stage-level workflow service: the tasks of a stage and the running state of a workflow.
 */
public interface WorkflowStageManager
{
  WorkflowStage get(Id stageId);

  WorkflowStageFull getFullByStageId(Id stageId);

  /**
   * Plain tasks and file tasks share one table, so saveTask and saveFileTask differ in the type
   * the stage manager records on the task.
   */
  void saveTask(Id stageId, WorkflowTask task);

  void saveFileTask(Id stageId, WorkflowFileTask task);

  List<WorkflowTask> getTasks(Id stageId);

  List<WorkflowTaskFull> getFullTasks(Id stageId);

  List<WorkflowFileTask> getFileTasks(Id stageId);

  void removeTask(Id stageId, Id taskId);

  /**
   * KeyNotFoundException is a checked persistence exception, so callers must catch or declare it.
   */
  void copyTask(Id stageId, Id taskId) throws KeyNotFoundException, PersistenceRuntimeException;

  void reset(Id stageId);

  void setTasks(Id stageId, List<WorkflowTask> tasks);

  void attachEntryAction(Id stageId, WorkflowAction action);

  void attachExitAction(Id stageId, WorkflowAction action);

  void stopWorkflow(Workflow workflow) throws WorkflowException;

  boolean isWorkflowStageTaskMatched(Id stageId, Id taskId);

  boolean isWorkflowStageTaskMatched(Id stageId, WorkflowFileTask task);
}
