package blackboard.platform.contentsystem.data;

import blackboard.data.Identifiable;
import blackboard.persist.Id;

/**
 * A resource link as listed for a resource or a course: the link, the resource it names and the
 * course object it belongs to.
 */
public class CSResourceLinkWrapper
{
  private final CSResourceLink _link;

  private final Identifiable _parentEntity;

  public CSResourceLinkWrapper(CSResourceLink link)
  {
    _link = link;
    final Id parentId = link.getParentId();
    _parentEntity = new Identifiable()
    {
      @Override
      public Id getId()
      {
        return parentId;
      }
    };
  }

  public CSResourceLink getLink()
  {
    return _link;
  }

  /** @return the permanent id of the linked resource */
  public String getResourceId()
  {
    return _link.getResourceId();
  }

  /** @return the course object that holds the link */
  public Identifiable getParentEntity()
  {
    return _parentEntity;
  }
}
