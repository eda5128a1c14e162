package blackboard.cms.bridelin.impl;

import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

import com.bridelin.security.api.PrincipalManager;

/**
 * On user deletion, removes the Bridelin principal and marks the user's content as orphaned.
 */
public class BridelinUserDeleteEventListenerImpl implements UserLifecycleEventListener
{
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean processEvent(UserLifecycleEvent event) throws Exception
  {
    // Only need to consider deletions
    if (event.getEventType() != BaseLifecycleEvent.EventType.DELETE)
    {
      // Always returns true, whether or not anything was done.
      return true;
    }
    
    // Cleanup Bridelin principal info
    Id userId = event.getUserId();

    String principalId = BlackboardUser.bbUserIdToBridelinPrincipalID(userId);

    if (principalId != null)
    {
      PrincipalManager.cleanupUser(principalId, false);
    }
    else
    {
      // With no principal, content is not marked as orphaned.
      return true;
    }

    // Expects the event to carry at least one "UserName" value and uses the first.
    String username = event.getPropertyValue("UserName")[0];

    // Mark the user's content as orphaned
    PopulateOrphanedContentManager.setOrphanedByUserProperty(userId, username);

    return true;
  }
}
