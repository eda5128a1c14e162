/*
 * Renames a user's directory when a user update changes the username. Events that are not updates,
 * and updates with no "UserName" property, return true and do nothing. Otherwise the user id and
 * the old and new names go to BridelinUserDir.updateUserDirectory, and its result is returned.
 */
package blackboard.cms.events;

import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

public class UserRenameEventListener implements UserLifecycleEventListener
{
  @Override
  public boolean processEvent(UserLifecycleEvent inUserEvent) throws Exception
  {
    // we only care about updates that actually include a username change
    if (BaseLifecycleEvent.EventType.UPDATE != inUserEvent.getEventType()) {
      return true;
    }

    ObjectLifecycleEventProperty usernameProperty = inUserEvent.getProperty("UserName");
    if (null == usernameProperty) {
      return true;
    }

    return BridelinUserDir.updateUserDirectory(inUserEvent.getUserId(), usernameProperty.getOldValue(),
        usernameProperty.getNewValue());
  }
}
