/*
 * Reads task comments. loadById turns a missing key into null. loadByTaskId fetches the task's
 * rows by the mapped "taskId" attribute, copies them into a new list and sorts that list by date
 * added.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowComment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * DAO for task comments.
 */
public class WorkflowCommentDAO extends SimpleDAO<WorkflowComment>
{
  public WorkflowCommentDAO()
  {
    super(WorkflowComment.class, "WorkflowComment");
  }

  /**
   * Null when no comment has this id.
   */
  @Override
  public WorkflowComment loadById(Id id)
  {
    try
    {
      return super.loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      // Callers must check for null here instead of catching KeyNotFoundException.
      return null;
    }
  }

  /**
   * The task's comments, oldest first.
   */
  public List<WorkflowComment> loadByTaskId(Id taskId)
  {
    // The rows are copied into an ArrayList so that the sort works on a list this method owns.
    List<WorkflowComment> comments = new ArrayList<WorkflowComment>(loadByAttribute("taskId", taskId));
    Collections.sort(comments, new Comparator<WorkflowComment>()
    {
      public int compare(WorkflowComment a, WorkflowComment b)
      {
        // Comments with no date added sort before dated ones, and two undated comments compare
        // equal, so the stable Collections.sort keeps their load order. For example, dates null,
        // 5, 3 come out as null, 3, 5.
        if (a.getDateAdded() == null || b.getDateAdded() == null)
        {
          return a.getDateAdded() == null ? (b.getDateAdded() == null ? 0 : -1) : 1;
        }
        return a.getDateAdded().compareTo(b.getDateAdded());
      }
    });
    return comments;
  }

  /**
   * All rows whose mapped attribute equals the value.
   */
  private List<WorkflowComment> loadByAttribute(String attribute, Object value)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal(attribute, value));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
