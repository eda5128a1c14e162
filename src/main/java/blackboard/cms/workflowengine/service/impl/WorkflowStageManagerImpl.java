/*
 * Manages the stages of a workflow: it loads stages, attaches plain and file tasks to a stage,
 * copies a task with its assignments and files into a stage, and stops a workflow. All persistence
 * goes through static DAO instances shared by every instance of the class. Id lookups here turn a
 * missing key into null instead of an exception. stopWorkflow reads stages through
 * WorkflowManagerFactory, while isWorkflowStageTaskMatched resolves tasks through
 * WorkflowTaskManagerFactory, picking the plain or file lookup from the id's data type.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.Workflow;
import blackboard.cms.workflowengine.WorkflowAction;
import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.cms.workflowengine.WorkflowException;
import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowStage;
import blackboard.cms.workflowengine.WorkflowStageFull;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.cms.workflowengine.WorkflowTaskGroup;
import blackboard.cms.workflowengine.service.WorkflowManager;
import blackboard.cms.workflowengine.service.WorkflowManagerFactory;
import blackboard.cms.workflowengine.service.WorkflowStageManager;
import blackboard.cms.workflowengine.service.WorkflowTaskManagerFactory;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

import java.util.List;

public class WorkflowStageManagerImpl implements WorkflowStageManager 
{

  /**
   * One static DAO per record kind (stage, task, file task, assignment, file), shared by every
   * instance of this manager.
   */
  private static final WorkflowStageDAO         stageDAO          = new WorkflowStageDAO();
  private static final WorkflowTaskDAO          taskDAO           = new WorkflowTaskDAO();
  private static final WorkflowFileTaskDAO      fileTaskDAO       = new WorkflowFileTaskDAO();
  private static final WorkflowAssignmentDAO    assignmentDAO     = new WorkflowAssignmentDAO();
  private static final WorkflowFileDAO          fileDAO           = new WorkflowFileDAO();

  private static final LogService                _logger        = LogServiceFactory.getInstance(); 

  /**
   * An unknown stage id gives null without logging, unlike getFullByStageId, which logs the
   * missing key before returning null.
   */
  public WorkflowStage get(Id stageId) 
  {
    try {
      return stageDAO.loadById(stageId);
    } catch(KeyNotFoundException e) {
      return null;
    }
  }

  @Override
  public WorkflowStageFull getFullByStageId(Id stageId) 
  {
    try
    {
      return stageDAO.loadByIdFull(stageId);
    }
    catch(KeyNotFoundException knfe)
    {
      _logger.logError("Could not load full stage", knfe);
      return null;
    }
  }

  /**
   * Binding the task to the stage and marking it WORKFLOWTASK is what lets getTasks find it later,
   * since WorkflowTaskDAO.loadByStage filters on both the stage id and that type.
   */
  public void saveTask(Id stageId, WorkflowTask task) 
  {
    task.setWorkFlowStageId(stageId);
    task.setType(WorkflowFileTask.Type.WORKFLOWTASK);
    
    taskDAO.persist(task);
  }

  /**
   * A task saved here is typed FILETASK, so getTasks never returns it; only getFileTasks does.
   */
  public void saveFileTask(Id stageId, WorkflowFileTask task) 
  {
    task.setWorkFlowStageId(stageId);
    task.setType(WorkflowFileTask.Type.FILETASK);
    
    fileTaskDAO.persist(task);
  }

  public List<WorkflowTask> getTasks(Id stageId) 
  {
    return taskDAO.loadByStage(stageId);
  }

  public List<WorkflowTaskFull> getFullTasks(Id stageId) 
  {
    return taskDAO.loadByStageFull(stageId);
  }

  public List<WorkflowFileTask> getFileTasks(Id stageId) 
  {
    return fileTaskDAO.loadByStage(stageId);
  }

  public void removeTask(Id stageId, Id taskId) 
  {
    // TODO: Some error checking
    taskDAO.deleteById(taskId);
  }

  /**
   * A missing source task raises KeyNotFoundException from loadById before anything is written.
   */
  public void copyTask(Id stageId, Id taskId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    WorkflowTask task = taskDAO.loadById(taskId);

    // Copy of the task for the given stage, without its assignments or files
    WorkflowTask taskCopy = new WorkflowTask(task, stageId);
    
    // Persist the copied task
    taskDAO.persist(taskCopy);

    // Now grab the assignments
    List<WorkflowAssignment> assignments = assignmentDAO.loadAllAssignmentsByTaskId(task.getId());
    // Each source assignment is rebuilt under the new task id; the source task's own assignments
    // are left as they were.
    for(WorkflowAssignment assignment : assignments)
    {
      WorkflowAssignment assignmentCopy = new WorkflowAssignment(assignment, taskCopy.getId());
      assignmentDAO.persist(assignmentCopy);
    }
    
    // And the files
    List<WorkflowFile> files = fileDAO.loadByTaskId(task.getId());
    // Files are copied the same way, so a task with 2 assignments and 3 files yields 1 new task, 2
    // new assignments and 3 new file rows.
    for(WorkflowFile file: files)
    {
      WorkflowFile fileCopy = new WorkflowFile(file, taskCopy.getId());
      fileDAO.persist(fileCopy);
    }
  }

  public void reset(Id stageId) 
  {
    throw new WorkflowException("Not Implemented");
  }

  public void setTasks(Id stageId, List<WorkflowTask> tasks) 
  {
    throw new WorkflowException("Not Implemented");
  }

  public void attachEntryAction(Id stageId, WorkflowAction action) 
  {
    throw new WorkflowException("Not Implemented");
  }

  public void attachExitAction(Id stageId, WorkflowAction action) 
  {
    throw new WorkflowException("Not Implemented");
  }

	/**
	 * Every task in every stage is reset to status NONE and persisted, and then, when it has
	 * files, the task group's access entries on those files are cleared.
	 */
	public void stopWorkflow(Workflow workflow)
			throws WorkflowException
	{
    WorkflowManager manager = WorkflowManagerFactory.getInstance();

    List<WorkflowStageFull> stages = manager.getStagesFull(workflow.getId());
    for(WorkflowStageFull stage : stages)
    {
      for(WorkflowTask task : stage.getTasks())
      {
        task.setStatus(WorkflowTask.Status.NONE);
        taskDAO.persist(task);
        
        // Now, revoke all attached rights
        WorkflowTaskGroup group = new WorkflowTaskGroup(task.getId());
        
        if( task.getFiles().size() > 0 )
        {
          // A fresh context is taken per task that has files, so a task with no files never
          // touches the storage server.
          Context ctx = BridelinContextUtil.getContext();
          try
          {
            BridelinContextUtil.overrideSecurityManager(ctx);
            
            for(WorkflowFile file : task.getFiles())
            {
              FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(file.getFileEntryId(), ctx);
              AccessControlEntry ace = entry.getAccessControlEntry(group.getPrincipalID());
              // All four flags of the group's entry are set to false.
              ace.setAccessControlEntry(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            }
          }
          catch(Exception ex)
          {
            // Any failure aborts the whole stop, but the statuses already persisted, including
            // this task's, and the entries already cleared stay as they are.
            throw new WorkflowException("Could not revoke file permissions", ex);
          }
          finally
          {
            // Both calls run on success and on failure, so the context is released and the
            // security manager override never outlives this task.
            BridelinContextUtil.releaseContext(ctx);
            BridelinContextUtil.restoreSecurityManager(ctx);
          }
        }
      }
    }
	}


  public boolean isWorkflowStageTaskMatched(Id stageId, Id taskId) 
  {
    // A null task id counts as a match.
    if(taskId == null)
    {
      return true;
    }
    
    WorkflowFileTask task = null;
    
    // The id's data type decides whether to load a plain task or a file task; WorkflowTask is
    // assignable to WorkflowFileTask, so one variable holds either.
    if(WorkflowTask.DATA_TYPE.equals(taskId.getDataType()))
    {
      task = WorkflowTaskManagerFactory.getInstance().get(taskId);
    }
    else
    {
      task = WorkflowTaskManagerFactory.getInstance().getFileTask(taskId);
    }

    return isWorkflowStageTaskMatched(stageId,task);
  }
  
  public boolean isWorkflowStageTaskMatched(Id stageId, WorkflowFileTask task) 
  {
    // An invalid stage id fails before the task is checked, so it gives false even for a null
    // task, while a valid id with a null task gives true; with a valid stage S1, a task on S1
    // gives true and a task on S2 gives false.
    if(!Id.isValidPkId(stageId)) return false;
    if(task == null) return true;
    return stageId.equals(task.getWorkFlowStageId());
  }
}
