/*
 * Service operations on workflow tasks: loading plain and file tasks, saving them with their
 * assignments, courses, course roles and attached files, handling comments, naming copies, and
 * checking that a user is assigned to a task. Saving replaces child records rather than merging
 * them: the assignments and related rows of the task are deleted and rebuilt from the passed
 * lists, and the files on the passed object are deleted before the new ones are persisted. Plain
 * and file tasks are told apart by the type set on save and by the id's data type on lookup.
 * checkUserTask builds on userHasTask and turns a missing assignment into a BbSecurityException.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.UserTaskInfo;
import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.cms.workflowengine.WorkflowComment;
import blackboard.cms.workflowengine.WorkflowException;
import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.cms.workflowengine.WorkflowTaskChange;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.cms.workflowengine.service.WorkflowTaskManager;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.util.CopyStringGenerator;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.UuidFactory;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.List;
import java.util.ListIterator;

public class WorkflowTaskManagerImpl implements WorkflowTaskManager 
{
  private static final LogService                _logger        = LogServiceFactory.getInstance(); 

  /**
   * Static DAOs are shared by every instance; both save methods and the lookups below go through
   * them.
   */
  private static final WorkflowTaskDAO           taskDAO               = new WorkflowTaskDAO();
  private static final WorkflowFileTaskDAO       fileTaskDAO           = new WorkflowFileTaskDAO();
  private static final WorkflowAssignmentDAO     assignmentDAO         = new WorkflowAssignmentDAO();
  private static final WorkflowFileDAO           fileDAO               = new WorkflowFileDAO();
  private static final UserTaskInfoDAO           toDoTaskListPerUserDAO = new UserTaskInfoDAO();
  private static final WorkflowCommentDAO        workflowCommentDAO    = new WorkflowCommentDAO();
  private static final WorkflowTaskCourseDAO     taskCourseDAO         = new WorkflowTaskCourseDAO();
  private static final WorkflowTaskCourseRoleDAO taskCourseRoleDAO     = new WorkflowTaskCourseRoleDAO();

  /**
   * An unknown task id gives null here instead of a KeyNotFoundException.
   */
  public WorkflowTask get(Id taskId) 
  {
    try {
      return taskDAO.loadById(taskId);
    } catch(KeyNotFoundException e) {
      return null;
    }
    
  }
  public WorkflowFileTask getFileTask(Id taskId) 
  {
    return (WorkflowFileTask)fileTaskDAO.loadById(taskId);    
  }

  /**
   * The task is persisted first so its id is there for the deletes and new child rows that follow;
   * the type is forced to WORKFLOWTASK whatever the caller set.
   */
  public void saveTask(WorkflowTaskFull task,
                       List<Id>         assignedUsers,
                       List<Id>         courseIds, 
                       List<String>     courseRoleIds,
                       List<WorkflowFile> files)
      throws WorkflowException
  {
    task.setType(WorkflowFileTask.Type.WORKFLOWTASK);
    taskDAO.persist(task);
 
    // Reassign our assignments, courses and course roles
    assignmentDAO.deleteByTaskId(task.getId());
    taskCourseDAO.deleteByTaskId(task.getId());
    taskCourseRoleDAO.deleteByTaskId(task.getId());
    
    // Set up assignments
    if (assignedUsers != null)
    {
        for (Id userId : assignedUsers)
        {
            WorkflowAssignment wrkflwAssign = new WorkflowAssignment();
            wrkflwAssign.setTaskId(task.getId());
            wrkflwAssign.setUserId(userId);
            saveAssignment(wrkflwAssign);
        }
    }
    // And now the courses, if present
    if( courseIds != null )
    {
      for(Id courseId : courseIds)
      {
        WorkflowTaskCourse taskCourse = new WorkflowTaskCourse();
        taskCourse.setCourseId(courseId);
        taskCourse.setWorkflowTaskId(task.getId());
        taskCourseDAO.persist(taskCourse);
      }
      
      // And the course roles
      if( courseRoleIds != null )
      {
        for(String key : courseRoleIds)
        {
          WorkflowTaskCourseRole taskCourseRole = new WorkflowTaskCourseRole();
          taskCourseRole.setCourseRole(key);
          taskCourseRole.setWorkflowTaskId(task.getId());
          taskCourseRoleDAO.persist(taskCourseRole);
        }
      }
    }
    // Lastly, add the files to the list
    // Clear the original files
    List<WorkflowFile> workflowFiles = task.getFiles();
    if(workflowFiles != null)
    	for(WorkflowFile file : workflowFiles)
    		fileDAO.deleteById(file.getId());
    
    if( files != null )
    {
      Context context = null;
      try
      {
        context = BridelinContextUtil.getContext();
        for(WorkflowFile file : files)
        {
          // The file's task id is rebuilt from the task id's external string under the plain task
          // data type.
          Id taskId = Id.generateId(WorkflowTask.DATA_TYPE, task.getId().toExternalString());
          FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(file.getFileEntryId(), context);
          // The stored path is the base name of the storage server entry that the file's entry id
          // points to.
          file.setFileEntryPath(FileSystemUtil.getBaseName(fse.getName()));
          file.setTaskId(taskId);

          fileDAO.persist(file);
        }
      }
      catch(Exception pex)
      {
        _logger.logError("Could not attach file to workflow task", pex);
      }
      finally
      {
        BridelinContextUtil.releaseContext(context);
      }
    }
  }

  /**
   * Differs from saveTask in several ways: no courses or roles, assignments deleted one at a time,
   * no storage server lookup (so fileEntryPath is not set here), and file task ids built under the
   * file task data type.
   */
  public void saveFileTask(WorkflowFileTask fileTask, List<Id>         assignedUsers, List<WorkflowFile> files) 
      throws WorkflowException
  {
    fileTask.setType(WorkflowFileTask.Type.FILETASK);
    fileTaskDAO.persist(fileTask);
    
    List<WorkflowAssignment> list = getAssignments(fileTask.getId());
    ListIterator<WorkflowAssignment> itr = null;
    //For the Edit Mode.we need to remove the existing assignments for that particular task..
    if (!list.isEmpty())
    {
        itr = list.listIterator();
        while (itr.hasNext())
        {
            WorkflowAssignment wfa = itr.next();
            deleteAssignmentById(wfa.getId());
        }
    }
    if (assignedUsers != null)
    {
        for (Id userId : assignedUsers)
        {
            WorkflowAssignment wrkflwAssign = new WorkflowAssignment();
            wrkflwAssign.setTaskId(fileTask.getId());
            wrkflwAssign.setUserId(userId);
            saveAssignment(wrkflwAssign);
        }
    }
 
    // Clear the original files
    List<WorkflowFile> workflowFiles = fileTask.getFiles();
    if(workflowFiles != null)
    	for(WorkflowFile file : workflowFiles)
    		fileDAO.deleteById(file.getId());
    
    if( files != null )
    {
      try
      {
        for(WorkflowFile file : files)
        {
          Id taskId = Id.generateId(WorkflowFileTask.DATA_TYPE, fileTask.getId().toExternalString());
          file.setTaskId(taskId);

          fileDAO.persist(file);
        }
      }
      catch(Exception pex)
      {
        _logger.logError("Could not attach file to workflow task", pex);
      }
    }
  }

  public void reset(Id taskId) 
  {
  }

  public List<WorkflowComment> getComments(Id taskId) 
  {
    return workflowCommentDAO.loadByTaskId(taskId);
  }

  public List<WorkflowAssignment> getAssignments(Id taskId) 
  {
    return assignmentDAO.loadAllAssignmentsByTaskId(taskId);
  }

  public List<WorkflowTaskChange> getEvents(Id taskId) 
  {
    return null;
  }

	public void saveAssignment(WorkflowAssignment assignment)
			throws WorkflowException {
		  assignmentDAO.persist(assignment);
	}

	public void deleteAssignmentById(Id assignmentId)
			throws WorkflowException {
	    assignmentDAO.deleteById(assignmentId);
	}

	public List<UserTaskInfo> getTasksByUserId(Id id)
			throws WorkflowException {
		return toDoTaskListPerUserDAO.loadByUserId(id);
	}
	
	public WorkflowTaskFull getFullTaskByTaskId(Id id)
			throws WorkflowException {
		return taskDAO.loadByIdFull(id);
	}
	
	public List<UserTaskInfo> getTasksByUserIdandTaskStatus( Id id, boolean isNotStarted, boolean isInProgress, boolean isComplete )
			throws WorkflowException {
		return toDoTaskListPerUserDAO.loadByUserIdAndTaskStatus(id, isNotStarted, isInProgress, isComplete);
	}

	public void removeComment(Id commentId) 
	{
    	workflowCommentDAO.deleteById(commentId);		
	}
	
    @Override
    public WorkflowComment getCommentById(Id id) throws WorkflowException
    {
        return workflowCommentDAO.loadById(id);
        
    }

	public void saveComment(WorkflowComment comment) 
			throws WorkflowException 
	{
		workflowCommentDAO.persist(comment);
		
	}
  /**
   * Only the workflow file record with this id is deleted, through the file DAO.
   */
  public void detachCSItem(Id fileId) throws WorkflowException
  {
    fileDAO.deleteById(fileId);
    
  }

    public WorkflowFileTask getFileTaskByTaskId(Id taskId) throws WorkflowException
    {
        return fileTaskDAO.loadById(taskId);
    }
  /* (non-Javadoc)
   * @see blackboard.cms.workflowengine.service.WorkflowTaskManager#getCopyName(blackboard.cms.workflowengine.WorkflowTask)
   */
  public String getCopyName(WorkflowTask task)
  {
    // The generator works on the title column of the task mapping and starts from the current
    // title.
    String copyName = task.getTitle();
    
    CopyStringGenerator g = new CopyStringGenerator(AnnotationMappingFactory.getMap(WorkflowTask.class),"title", copyName);
    
    try
    {
      copyName = g.getNextValue();
    }
    catch(PersistenceException e)
    {
      // Fall back to a unique name
      copyName = task.getTitle() + "(Copy) " + UuidFactory.createUuid();
    }
    
    return copyName;
  }


  /**
   * Returns false for a null id or a task that can't be found, and otherwise true only if an
   * assignment exists for this task and user.
   */
  public boolean userHasTask(Id taskId, Id userId) 
  {
    if(taskId == null)
    {
      return false;
    }
    
    WorkflowFileTask task = null;
    
    // The id's data type decides between the plain task lookup, which gives null for an unknown
    // id, and the file task lookup; WorkflowTask is assignable to the WorkflowFileTask variable.
    if(WorkflowTask.DATA_TYPE.equals(taskId.getDataType()))
    {
      task = get(taskId);
    }
    else
    {
      task = getFileTaskByTaskId(taskId);
    }

    if(task == null)
    {
      return false;
    }
    
    WorkflowAssignment assignment = assignmentDAO.loadByTaskAndUser(taskId, userId);

    if(assignment != null)
    {
      return true;
    }
    
    return false;
  }
  

  public void checkUserTask(Id taskId, Id userId) throws BbSecurityException 
  {
    if(!userHasTask(taskId, userId))
    {
      // The denial message is the localized "common.accessdenied.text" string from the "common"
      // bundle.
      throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
    }
  }

}
