package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowFileTask;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.List;

/**
 * DAO for file tasks. Loaded tasks carry their attached files.
 */
public class WorkflowFileTaskDAO extends SimpleDAO<WorkflowFileTask>
{
  private static final WorkflowFileDAO fileDAO = new WorkflowFileDAO();

  public WorkflowFileTaskDAO()
  {
    super(WorkflowFileTask.class, "WorkflowFileTask");
  }

  /**
   * Null when no task has this id. The task's files are loaded with it.
   */
  @Override
  public WorkflowFileTask loadById(Id id)
  {
    WorkflowFileTask task;
    try
    {
      task = super.loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    if (task != null)
    {
      task.setFiles(fileDAO.loadByTaskId(task.getId()));
    }
    return task;
  }

  /**
   * The FILETASK tasks of the stage, each with its files.
   */
  public List<WorkflowFileTask> loadByStage(Id stageId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal("workFlowStageId", stageId));
    q.getCriteria().add(q.getCriteria().equal("type", WorkflowFileTask.Type.FILETASK));
    q.setSingleObject(true);
    List<WorkflowFileTask> tasks = this.getDAOSupport().loadList(q);
    for (WorkflowFileTask task : tasks)
    {
      task.setFiles(fileDAO.loadByTaskId(task.getId()));
    }
    return tasks;
  }
}
