package blackboard.cms.bridelin.security;

import blackboard.cms.bridelin.impl.BlackboardUser;

import com.bridelin.security.api.Group;
import com.bridelin.security.api.WFSSecurityException;

import java.util.Collection;

/**
 * Extension ("blackboard.bridelin.groupManager") that adds groups of its own to a user's storage
 * principal. Each registered extension is asked when the user's groups are set up.
 */
public interface GroupManager
{
  /**
   * @return the extra groups the user belongs to; empty, never null, when there are none.
   */
  Collection<? extends Group> getGroupMembership(BlackboardUser user) throws WFSSecurityException;
}
