/*
 * Holds a plain task together with its assignments, courses, course roles and comments; its files
 * come from WorkflowFileTask. It starts from a WorkflowTask through the copy constructor, and the
 * lists are then filled with the add methods and setComments. The getters return the live lists,
 * so anything a caller adds to them changes this object.
 */
package blackboard.cms.workflowengine;

import blackboard.cms.workflowengine.service.impl.WorkflowTaskCourse;
import blackboard.cms.workflowengine.service.impl.WorkflowTaskCourseRole;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain task with its assignments, courses, course roles, comments and files.
 */
public class WorkflowTaskFull extends WorkflowTask
{
  private List<WorkflowAssignment> _assignments = new ArrayList<WorkflowAssignment>();
  private List<WorkflowTaskCourse> _courses = new ArrayList<WorkflowTaskCourse>();
  private List<WorkflowTaskCourseRole> _courseRoles = new ArrayList<WorkflowTaskCourseRole>();
  private List<WorkflowComment> _comments = new ArrayList<WorkflowComment>();

  public WorkflowTaskFull()
  {
  }

  /**
   * Starts from the fields, id and files of the given task, with no assignments, courses, roles
   * or comments.
   */
  public WorkflowTaskFull(WorkflowTask task)
  {
    super(task);
  }

  public List<WorkflowAssignment> getAssignments()
  {
    return _assignments;
  }

  public void addAssignment(WorkflowAssignment assignment)
  {
    _assignments.add(assignment);
  }

  public List<WorkflowTaskCourse> getCourses()
  {
    return _courses;
  }

  public void addCourse(WorkflowTaskCourse course)
  {
    _courses.add(course);
  }

  public List<WorkflowTaskCourseRole> getCourseRoles()
  {
    return _courseRoles;
  }

  public void addCourseRole(WorkflowTaskCourseRole courseRole)
  {
    _courseRoles.add(courseRole);
  }

  public List<WorkflowComment> getComments()
  {
    return _comments;
  }

  public void setComments(List<WorkflowComment> comments)
  {
    // Unlike the add methods, this replaces the list with a new copy, so later changes to the
    // caller's list are not seen here. Passing null leaves the task with no comments.
    _comments = new ArrayList<WorkflowComment>();
    if (comments != null)
    {
      _comments.addAll(comments);
    }
  }
}
