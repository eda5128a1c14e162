package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowStage;
import blackboard.cms.workflowengine.WorkflowStageFull;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * DAO for workflow stages. The full loads add the stage's plain tasks, loaded in full.
 */
public class WorkflowStageDAO extends SimpleDAO<WorkflowStage>
{
  private static final WorkflowTaskDAO taskDAO = new WorkflowTaskDAO();

  public WorkflowStageDAO()
  {
    super(WorkflowStage.class, "WorkflowStage");
  }

  /**
   * Throws KeyNotFoundException when no stage has this id.
   */
  public WorkflowStageFull loadByIdFull(Id stageId) throws KeyNotFoundException
  {
    WorkflowStage stage = loadById(stageId);
    return stage == null ? null : loadFull(stage);
  }

  /**
   * The workflow's stages in position order.
   */
  public List<WorkflowStage> loadByWorkflowId(Id workflowId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal("workflowId", workflowId));
    q.setSingleObject(true);
    List<WorkflowStage> stages = new ArrayList<WorkflowStage>(this.getDAOSupport().loadList(q));
    Collections.sort(stages, new Comparator<WorkflowStage>()
    {
      public int compare(WorkflowStage a, WorkflowStage b)
      {
        return Integer.compare(a.getPosition(), b.getPosition());
      }
    });
    return stages;
  }

  /**
   * The workflow's stages in position order, each with its plain tasks loaded in full.
   */
  public List<WorkflowStageFull> loadByWorkflowIdFull(Id workflowId)
  {
    List<WorkflowStageFull> stages = new ArrayList<WorkflowStageFull>();
    for (WorkflowStage stage : loadByWorkflowId(workflowId))
    {
      stages.add(loadFull(stage));
    }
    return stages;
  }

  private WorkflowStageFull loadFull(WorkflowStage stage)
  {
    WorkflowStageFull full = new WorkflowStageFull(stage);
    full.setTasks(taskDAO.loadByStageFull(stage.getId()));
    return full;
  }
}
