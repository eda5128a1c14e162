/*
 * Loads the files attached to a task by matching the mapped "taskId" attribute.
 * WorkflowFileTaskDAO calls loadByTaskId to attach the files to each task it loads.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowFile;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.List;

/**
 * DAO for the files attached to tasks.
 */
public class WorkflowFileDAO extends SimpleDAO<WorkflowFile>
{
  public WorkflowFileDAO()
  {
    super(WorkflowFile.class, "WorkflowFile");
  }

  public List<WorkflowFile> loadByTaskId(Id taskId)
  {
    return loadByAttribute("taskId", taskId);
  }

  /**
   * All rows whose mapped attribute equals the value.
   */
  private List<WorkflowFile> loadByAttribute(String attribute, Object value)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal(attribute, value));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
