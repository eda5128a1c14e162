// Stand-in for the host platform's course menu entry: a plain bean (label, what it points at, who may see it).
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class CourseToc extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(CourseToc.class);

  /** What the entry opens: a content area, one content item, a course tool or a web address. */
  public enum Target
  {
    CONTENT, CONTENT_ITEM, APPLICATION, URL
  }

  private Id _courseId = Id.UNSET_ID;
  private Id _contentId = Id.UNSET_ID;
  private String _label;
  private Target _targetType = Target.CONTENT;
  private boolean _allowGuests;
  private boolean _allowObservers;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId == null ? Id.UNSET_ID : courseId;
  }

  /** The content area or item the entry points at (CONTENT and CONTENT_ITEM entries). */
  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId == null ? Id.UNSET_ID : contentId;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public Target getTargetType()
  {
    return _targetType;
  }

  public void setTargetType(Target targetType)
  {
    _targetType = targetType;
  }

  public boolean getAllowGuests()
  {
    return _allowGuests;
  }

  public void setAllowGuests(boolean allowGuests)
  {
    _allowGuests = allowGuests;
  }

  public boolean getAllowObservers()
  {
    return _allowObservers;
  }

  public void setAllowObservers(boolean allowObservers)
  {
    _allowObservers = allowObservers;
  }
}

