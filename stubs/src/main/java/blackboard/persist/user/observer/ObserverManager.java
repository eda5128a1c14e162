// Stand-in for the host platform's observer manager: whom each observer observes; in the stand-in no user observes another.
package blackboard.persist.user.observer;

import blackboard.data.user.User;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager
{
  /** The users the observer observes: none. */
  public List<User> getObservees(User observer)
  {
    return new ArrayList<>();
  }

  /** The observee the observer is viewing: none, as no user has observees. */
  public User getCurrentObservee(User observer)
  {
    return null;
  }
}
