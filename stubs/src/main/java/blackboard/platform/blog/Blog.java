// Stand-in for the host platform's blog: a course blog with its title and description.
package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Blog extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Blog.class);

  private Id _courseId = Id.UNSET_ID;
  private String _title;
  private FormattedText _description;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription(FormattedText description)
  {
    _description = description;
  }
}
