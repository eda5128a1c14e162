/*
 * Loads a task's course role rows by the mapped "workflowTaskId" attribute. deleteByTaskId removes
 * those rows one at a time by id, so it costs one query plus one delete per role.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.List;

/**
 * DAO for the course roles a task is limited to.
 */
public class WorkflowTaskCourseRoleDAO extends SimpleDAO<WorkflowTaskCourseRole>
{
  public WorkflowTaskCourseRoleDAO()
  {
    super(WorkflowTaskCourseRole.class, "WorkflowTaskCourseRole");
  }

  public List<WorkflowTaskCourseRole> loadByTaskId(Id taskId)
  {
    return loadByAttribute("workflowTaskId", taskId);
  }

  public void deleteByTaskId(Id taskId)
  {
    // The rows are loaded first because deletion goes by row id, not by task.
    for (WorkflowTaskCourseRole role : loadByTaskId(taskId))
    {
      deleteById(role.getId());
    }
  }

  /**
   * All rows whose mapped attribute equals the value.
   */
  private List<WorkflowTaskCourseRole> loadByAttribute(String attribute, Object value)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal(attribute, value));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
