// Stand-in for the host platform's user lifecycle event: a user was created, updated or deleted.
package blackboard.platform.user.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

public class UserLifecycleEvent extends BaseLifecycleEvent
{
  private final Id _userId;

  public UserLifecycleEvent(EventType eventType, Id userId)
  {
    super(eventType);
    _userId = userId;
  }

  public Id getUserId()
  {
    return _userId;
  }
}
