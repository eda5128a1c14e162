/*
 * Maps one row of cms_wf_task_course_role, which links a plain task to a course role given by its
 * identifier. The task Id and the role string are persisted through their @Column annotations.
 * _courseRoleName has no mapping and lives only in memory.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A course role (by its identifier) a plain task is limited to. The role's display name is not
 * stored; the full task load looks it up.
 */
@Table("cms_wf_task_course_role")
public class WorkflowTaskCourseRole extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowTaskCourseRole.class);

  @Column(value = "task_pk1", def = "workflowTaskId")
  @RefersTo(WorkflowTask.class)
  Id _workflowTaskId;

  @Column(value = "course_role", def = "courseRole")
  String _courseRole;

  private String _courseRoleName;

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getWorkflowTaskId()
  {
    return _workflowTaskId;
  }

  public void setWorkflowTaskId(Id workflowTaskId)
  {
    _workflowTaskId = workflowTaskId;
  }

  public String getCourseRole()
  {
    return _courseRole;
  }

  public void setCourseRole(String courseRole)
  {
    _courseRole = courseRole;
  }

  public String getCourseRoleName()
  {
    return _courseRoleName;
  }

  public void setCourseRoleName(String courseRoleName)
  {
    _courseRoleName = courseRoleName;
  }
}
