// Stand-in for the host platform's observer manager: which users each observer observes, and whom the observer is viewing now.
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverManager
{
  private final Map<Id, List<User>> _observees = new ConcurrentHashMap<>();
  private final Map<Id, User> _currentObservee = new ConcurrentHashMap<>();

  /** Lets the observer observe the user. */
  public void addObservee(User observer, User observee)
  {
    List<User> list = _observees.computeIfAbsent(observer.getId(), k -> new CopyOnWriteArrayList<>());
    if (!list.contains(observee))
    {
      list.add(observee);
    }
  }

  public List<User> getObservees(User observer)
  {
    List<User> list = observer == null ? null : _observees.get(observer.getId());
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  /** Chooses which of the observer's observees the observer is viewing. */
  public void setCurrentObservee(User observer, User observee)
  {
    if (observee == null)
    {
      _currentObservee.remove(observer.getId());
    }
    else
    {
      _currentObservee.put(observer.getId(), observee);
    }
  }

  /** The observee the observer is viewing: the one chosen, else the first observee, else null. */
  public User getCurrentObservee(User observer)
  {
    if (observer == null)
    {
      return null;
    }
    User current = _currentObservee.get(observer.getId());
    if (current != null)
    {
      return current;
    }
    List<User> list = getObservees(observer);
    return list.isEmpty() ? null : list.get(0);
  }
}
