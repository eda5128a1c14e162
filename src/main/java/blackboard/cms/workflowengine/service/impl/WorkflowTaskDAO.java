/*
 * Loads workflow tasks either as plain tasks, through a criteria query, or as WorkflowTaskFull
 * objects built from a named external query that joins tasks with assignments, task courses and
 * task course roles. For the full loads, TaskRowHandler folds the joined rows, which can repeat a
 * task many times, into one object per task and drops repeated children. The handler starts a new
 * task whenever the task id changes, so it relies on each task's rows arriving together. After
 * that, collectTaskData runs one comment query and one file query per task. The loadById, persist
 * and deleteById calls that the managers make on this DAO come from SimpleDAO.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.cms.workflowengine.WorkflowComment;
import blackboard.cms.workflowengine.WorkflowException;
import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.cms.workflowengine.WorkflowTaskFull;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WorkflowTaskDAO extends SimpleDAO<WorkflowTask>
{
  static private final WorkflowCommentDAO  commentDAO  = new WorkflowCommentDAO();
  static private final WorkflowFileDAO     fileDAO     = new WorkflowFileDAO();

  public  WorkflowTaskDAO()
  {
    super(WorkflowTask.class,"WorkflowTask");
  }
  
  public WorkflowTaskFull loadByIdFull(Id taskId)
  {
    // The query name "byId" selects the external query "workflow/workflow/load.tasks.byId", and
    // its "id" parameter is bound to the task id.
    ExternalSelectQuery query = prepareExternalQuery("byId");
    query.setValue("id",taskId);
    
    // Haz to use the execute() call to make sure our result handler
    // is called.
    //
    super.getDAOSupport().execute(query);
    
    WorkflowTaskFull task = (WorkflowTaskFull)query.getResult();
    
    // Comments and files come from two more queries per task. They are not part of the joined
    // rows. An unknown id gives null.
    if (task != null)
      collectTaskData(task);
    
    return task;
  }

  /**
   * Each task costs two more queries in collectTaskData, so a stage with 5 tasks runs 1 + 2×5 = 11
   * queries.
   */
  public List<WorkflowTaskFull> loadByStageFull(Id stageId)
  {
    ExternalSelectQuery query = prepareExternalQuery("byStage");
    query.setValue("stage_id",stageId);
    
    // Hazing this as well
    super.getDAOSupport().execute(query);
    
    List<WorkflowTaskFull> tasks = (List<WorkflowTaskFull>)query.getResults();
    
    for(WorkflowTaskFull task : tasks)
    {
      collectTaskData(task);
    }
    
    return tasks;
  }

  /**
   * Because only WORKFLOWTASK rows match, file tasks on the same stage are left out, and none of
   * the comments, files or assignments are loaded.
   */
  public List<WorkflowTask> loadByStage(Id stageId) 
  {  
    // Only the plain workflow tasks of the stage
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal("workFlowStageId", stageId));
    q.getCriteria().add(q.getCriteria().equal("type", WorkflowFileTask.Type.WORKFLOWTASK));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
  
  /**
   * The lists from the comment and file DAOs replace whatever the task held before.
   */
  private void collectTaskData(WorkflowTaskFull task)
  {
    List<WorkflowComment> comments = commentDAO.loadByTaskId(task.getId());
    List<WorkflowFile> files = fileDAO.loadByTaskId(task.getId());
    
    task.setComments(comments);
    task.setFiles(files);
  }
  
  // Construct the typical external select query
  private ExternalSelectQuery prepareExternalQuery( String queryName )
  {
    ExternalSelectQuery query = 
      (ExternalSelectQuery)ExternalQueryFactory.getInstance().loadSelect("workflow/workflow/load.tasks."+queryName);
       
    // TaskRowHandler reads the unmarshalled objects by position 0 to 3 and casts them to task,
    // assignment, course and course role, so these addMap calls must keep that order.
    query.addMap(AnnotationMappingFactory.getMap(WorkflowTask.class));
    query.addMap(AnnotationMappingFactory.getMap(WorkflowAssignment.class));
    query.addMap(AnnotationMappingFactory.getMap(WorkflowTaskCourse.class));
    query.addMap(AnnotationMappingFactory.getMap(WorkflowTaskCourseRole.class));
    
    // A new handler is made for each query, and its constructor throws WorkflowException if the
    // course role loader can't be obtained.
    query.setResultHandler(new TaskRowHandler());
    
    return query;
  }
 
  // Result handler for compiling courses, roles, and assignments
  private static class TaskRowHandler implements ResultHandler
  {
    /**
     * Turns the role identifier stored on each task course role into the name shown for it.
     */
    CourseRoleDbLoader roleLoader;
    
    public TaskRowHandler()
    {
      try
      {
        roleLoader = (CourseRoleDbLoader)CourseRoleDbLoader.Default.getInstance();
      }
      catch(Exception e)
      {
        throw new WorkflowException("Could not get course role loader",e);
      }
    }
    
    @SuppressWarnings("unchecked")
    public List<Object> processResults(SelectQuery query, ResultSet rst)
        throws SQLException, PersistenceException
    {
      List<Object> tasks = new ArrayList<Object>();
      
      WorkflowTaskFull currentTask = null;
      ExternalSelectQuery equery = (ExternalSelectQuery)query;
      DbUnmarshaller um = equery.getUnmarshaller();
      
      // The join can repeat a child once for every combination of the others, so these per-task id
      // sets keep each child only once; for example, 2 assignments, 3 courses and 1 role across 6
      // rows still give 2, 3 and 1 entries.
      HashSet<Id> assignmentIds = new HashSet<Id>();
      HashSet<Id> taskCourseIds = new HashSet<Id>();
      HashSet<Id> taskCourseRoleIds = new HashSet<Id>();
      
      while( rst.next() )
      {
        List<Object> objects = (List<Object>)um.unmarshall();

        
        WorkflowTask task = (WorkflowTask)objects.get(0);
        
        // The first row starts the first task
        if( currentTask == null )
        {
          currentTask = new WorkflowTaskFull(task);
        }
        
        // When our task changes, we store off the old one and start a new one
        if( !task.getId().equals(currentTask.getId()) )
        {
          tasks.add(currentTask);
          
          currentTask = new WorkflowTaskFull(task);
          assignmentIds.clear();
          taskCourseIds.clear();
          taskCourseRoleIds.clear();
        }

        // Any of these three may be null on a row with no matching child, which is why each one is
        // checked before it is added.
        WorkflowAssignment assignment = (WorkflowAssignment)objects.get(1);
        
        WorkflowTaskCourse taskCourse = (WorkflowTaskCourse)objects.get(2);
        WorkflowTaskCourseRole taskCourseRole = (WorkflowTaskCourseRole)objects.get(3);
           
        // Add the assignment, if found
        if( assignment != null && !assignmentIds.contains(assignment.getId()) )
        {
          // A null user_name becomes an empty string, and the full name comes from the same row
          // through CommonWorkflowOperations.
          String userName = DbUtil.getString(rst,"user_name","");
          assignment.setUserFullName(CommonWorkflowOperations.displayNameFromResultSet(rst));
          assignment.setUserName(userName);
          
          currentTask.addAssignment(assignment);
          assignmentIds.add(assignment.getId());
        }

        // Add the course, if found
        if( taskCourse != null && !taskCourseIds.contains(taskCourse.getId()) )
        {
          String courseName = DbUtil.getString(rst,"course_batch_uid");
          taskCourse.setCourseBatchUid(courseName);
          currentTask.addCourse(taskCourse);
          taskCourseIds.add(taskCourse.getId());
        }
        
        // And add the course role, if found
        if( taskCourseRole != null && !taskCourseRoleIds.contains(taskCourseRole.getId()) )
        {
          // One role lookup runs for each distinct role on a task, and the name set on the role is
          // taken from getCourseName of the loaded role.
          taskCourseRole.setCourseRoleName(roleLoader.loadByIdentifier(taskCourseRole.getCourseRole()).getCourseName());
          currentTask.addCourseRole(taskCourseRole);
          taskCourseRoleIds.add(taskCourseRole.getId());
        }
      }
      
      // Tack on the last one, if found
      if( currentTask != null )
      {
        tasks.add(currentTask);
      }
      
      return tasks;
    }
  }
}
