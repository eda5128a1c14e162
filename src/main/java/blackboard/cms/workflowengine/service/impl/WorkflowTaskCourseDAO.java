/*
 * Loads a task's course rows by the mapped "workflowTaskId" attribute. deleteByTaskId removes
 * those rows one at a time by id, so it costs one query plus one delete per course.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.List;

/**
 * DAO for the courses a task is limited to.
 */
public class WorkflowTaskCourseDAO extends SimpleDAO<WorkflowTaskCourse>
{
  public WorkflowTaskCourseDAO()
  {
    super(WorkflowTaskCourse.class, "WorkflowTaskCourse");
  }

  public List<WorkflowTaskCourse> loadByTaskId(Id taskId)
  {
    return loadByAttribute("workflowTaskId", taskId);
  }

  public void deleteByTaskId(Id taskId)
  {
    // The rows are loaded first because deletion goes by row id, not by task.
    for (WorkflowTaskCourse course : loadByTaskId(taskId))
    {
      deleteById(course.getId());
    }
  }

  /**
   * All rows whose mapped attribute equals the value.
   */
  private List<WorkflowTaskCourse> loadByAttribute(String attribute, Object value)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal(attribute, value));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
