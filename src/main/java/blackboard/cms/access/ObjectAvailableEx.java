package blackboard.cms.access;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;

import java.util.List;

/**
 * Extension to ObjectAvailable interface which provides a way to get the resource links.
 */
public interface ObjectAvailableEx extends ObjectAvailable
{
  /**
   * Loads resource links for by resource Id and parent's Id and revision.
   */
  List<CSResourceLink> loadResourceLinksByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId)
      throws PersistenceException;
}
