/*
 * Loads and deletes task assignments through SimpleDAO, filtering on one mapped attribute at a
 * time: by task, by user, or by task with the user matched in memory. Deleting a task's
 * assignments loads them first and then removes each row by its id.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowAssignment;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.List;

/**
 * DAO for task assignments.
 */
public class WorkflowAssignmentDAO extends SimpleDAO<WorkflowAssignment>
{
  public WorkflowAssignmentDAO()
  {
    super(WorkflowAssignment.class, "WorkflowAssignment");
  }

  public List<WorkflowAssignment> loadAllAssignmentsByTaskId(Id taskId)
  {
    return loadByAttribute("taskId", taskId);
  }

  public List<WorkflowAssignment> loadByUserId(Id userId)
  {
    return loadByAttribute("userId", userId);
  }

  /**
   * The user's assignment on the task, or null when the user is not assigned to it.
   */
  public WorkflowAssignment loadByTaskAndUser(Id taskId, Id userId)
  {
    // Loads every assignment of the task and scans them, so the cost grows with the number of
    // users assigned.
    for (WorkflowAssignment assignment : loadAllAssignmentsByTaskId(taskId))
    {
      // A null userId matches nothing, so the result is null rather than an assignment without a
      // user.
      if (userId != null && userId.equals(assignment.getUserId()))
      {
        return assignment;
      }
    }
    return null;
  }

  public void deleteByTaskId(Id taskId)
  {
    // One delete per row; a task with no assignments deletes nothing.
    for (WorkflowAssignment assignment : loadAllAssignmentsByTaskId(taskId))
    {
      deleteById(assignment.getId());
    }
  }

  /**
   * All rows whose mapped attribute equals the value.
   */
  private List<WorkflowAssignment> loadByAttribute(String attribute, Object value)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal(attribute, value));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
