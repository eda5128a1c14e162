// Stand-in for the host platform's grade book column definition: a plain bean (its course, its title).
package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class OutcomeDefinition extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinition.class);

  private Id _courseId = Id.UNSET_ID;
  private String _title;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }
}

