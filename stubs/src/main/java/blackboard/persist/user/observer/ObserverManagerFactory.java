// Stand-in for the host platform's observer manager factory: hands out the one observer manager.
package blackboard.persist.user.observer;

public class ObserverManagerFactory
{
  private static final ObserverManager INSTANCE = new ObserverManager();

  public static ObserverManager getInstance()
  {
    return INSTANCE;
  }
}

