// Stand-in for the host platform's staff information entry: a plain bean (course, title, biography).
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class StaffInfo extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(StaffInfo.class);

  private Id _courseId = Id.UNSET_ID;
  private String _title;
  private FormattedText _biography = new FormattedText();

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

  public FormattedText getBiography()
  {
    return _biography;
  }

  public void setBiography(FormattedText biography)
  {
    _biography = biography;
  }
}

