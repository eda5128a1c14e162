// Stand-in for the host platform's course group: a plain bean.
package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Group extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(Group.class);

  private Id _courseId = Id.UNSET_ID;
  private String _title;
  private FormattedText _description = new FormattedText();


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

