// Stand-in for the host platform's service manager: reports the state of the host's services.
package blackboard.platform;

public final class BbServiceManager
{
  public enum State
  {
    STOPPED, STARTING, STARTED, PRE_STOPPING, STOPPING
  }

  private static volatile State _state = State.STOPPED;

  private BbServiceManager()
  {
  }

  public static State getState()
  {
    return _state;
  }

  public static void setState(State state)
  {
    _state = state;
  }
}
