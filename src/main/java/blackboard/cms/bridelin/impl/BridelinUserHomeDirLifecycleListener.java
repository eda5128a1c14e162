package blackboard.cms.bridelin.impl;

import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.util.CSConfig;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

/**
 * An {@link UserLifecycleEventListener} implementation to create a user home directory when a user is created.
 */
public class BridelinUserHomeDirLifecycleListener implements UserLifecycleEventListener {

  @Override
  public boolean processEvent( UserLifecycleEvent event ) throws Exception {
    // With the content system or user areas off there is nothing to do. The event is still
    // reported as handled.
    if ( !CSConfig.isContentSystemEnabled() || !ContentSystemSettings.Area.User.isAvailable() ) {
      return true;
    }
    // Only creation events create a folder; other event types are ignored.
    if ( BaseLifecycleEvent.EventType.CREATE == event.getEventType() ) {
      try {
        final User user = UserDbLoader.Default.getInstance().loadById( event.getUserId() );
        userCreated( user );
      }
      catch ( KeyNotFoundException e ) {
        // The user is no longer in the database, so there is no home directory to create
      }
    }
    return true;
  }

  /**
   * Creation failures are dropped so they never block the user lifecycle event.
   */
  protected void userCreated(User user) {
    try {
      BridelinUserDir.createUserDirectory( user );
    }
    catch ( DirectoryCreationException e ) {
      // Nothing can be done about it here
    }
  }
}
