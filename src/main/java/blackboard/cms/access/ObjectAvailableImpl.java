package blackboard.cms.access;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;

import java.util.List;

/**
 * Default implementation of ObjectAvailable 
 */
public class ObjectAvailableImpl implements ObjectAvailableEx
{
  private final Id _userId;

  /**
   * objId is not kept; subclasses load their own object from it.
   */
  public ObjectAvailableImpl(Id objId, Id userId)
  {
    _userId = userId;
  }

  @Override
  public boolean isAvailable()
  {
    // The default places no restriction; subclasses narrow it.
    return true;
  }

  /**
   * Navigation application name used to check whether the course tool is visible to the user.
   * A null value skips the tool visibility check.
   */
  @Override
  public String getAppName()
  {
    return null;
  }

  /**
   * @return user ID.
   */
  protected Id getUserId()
  {
    return _userId;
  }

  /**
   * Loads resource links for by resource Id and parent's Id and revision.
   */
  @Override
  public List<CSResourceLink> loadResourceLinksByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId) throws PersistenceException 
  {
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    // Only links directly under parentId; subclasses widen the search.
    return dao.loadByParentIdAndResourceIdAndRevisionId(parentId, resourceId, revisionId);
  }
}
