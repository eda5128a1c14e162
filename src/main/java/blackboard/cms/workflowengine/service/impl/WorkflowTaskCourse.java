/*
 * Maps one row of cms_wf_task_course, which links a plain task to a course it is limited to. The
 * two Id fields are persisted through their @Column annotations. _courseBatchUid has no mapping
 * and lives only in memory.
 */
package blackboard.cms.workflowengine.service.impl;

import blackboard.cms.workflowengine.WorkflowTask;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A course a plain task is limited to. The course's batch uid is not stored; the full task load
 * fills it in from the course row.
 */
@Table("cms_wf_task_course")
public class WorkflowTaskCourse extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WorkflowTaskCourse.class);

  /**
   * The def names, "workflowTaskId" and "courseId", are the attribute names that queries filter
   * on; WorkflowTaskCourseDAO uses "workflowTaskId" this way.
   */
  @Column(value = "task_pk1", def = "workflowTaskId")
  @RefersTo(WorkflowTask.class)
  Id _workflowTaskId;

  @Column(value = "crsmain_pk1", def = "courseId")
  @RefersTo(Course.class)
  Id _courseId;

  private String _courseBatchUid;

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

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getCourseBatchUid()
  {
    return _courseBatchUid;
  }

  public void setCourseBatchUid(String courseBatchUid)
  {
    _courseBatchUid = courseBatchUid;
  }
}
