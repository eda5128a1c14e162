// Stand-in for the host platform's group attempt: a group's submission for a grade book item in a course.
package blackboard.platform.gradebook2;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class GroupAttempt extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(GroupAttempt.class);

  private Id _courseId = Id.UNSET_ID;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
}
