// Stand-in for the host platform's observer helper: whether a user observes other users.
package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.persist.user.observer.ObserverManagerFactory;

public class ObserverUtil
{
  /** True when the user has observees. */
  public static boolean isObserver(User user)
  {
    return user != null && !ObserverManagerFactory.getInstance().getObservees(user).isEmpty();
  }
}

