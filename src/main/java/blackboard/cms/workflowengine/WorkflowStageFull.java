package blackboard.cms.workflowengine;

import java.util.ArrayList;
import java.util.List;

/**
 * A stage together with its plain tasks, each loaded in full.
 */
public class WorkflowStageFull extends WorkflowStage
{
  private List<WorkflowTask> _tasks = new ArrayList<WorkflowTask>();

  public WorkflowStageFull(WorkflowStage stage)
  {
    super(stage);
  }

  public List<WorkflowTask> getTasks()
  {
    return _tasks;
  }

  public void setTasks(List<? extends WorkflowTask> tasks)
  {
    _tasks = new ArrayList<WorkflowTask>();
    if (tasks != null)
    {
      _tasks.addAll(tasks);
    }
  }
}
