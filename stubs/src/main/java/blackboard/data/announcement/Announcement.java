// Stand-in for the host platform's announcement: a plain bean (course, or none for a system announcement; title; body).
package blackboard.data.announcement;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Announcement extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Announcement.class);

  private Id _courseId = Id.UNSET_ID;
  private String _title;
  private FormattedText _body = new FormattedText();

  /** The course of a course announcement; unset for a system announcement. */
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

  public FormattedText getBody()
  {
    return _body;
  }

  public void setBody(FormattedText body)
  {
    _body = body;
  }
}

