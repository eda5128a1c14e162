// Stand-in for the host platform's system lifecycle dispatch: tells the registration file's system lifecycle listeners ("systemLifecycleListener") that the host is ready.
package blackboard.platform.system.event;

import blackboard.platform.StandInHost;

import java.util.List;

public final class SystemLifecycleEventManager
{
  public static final String KEY = "systemLifecycleListener";

  private SystemLifecycleEventManager()
  {
  }

  public static void fireReadyForRequests()
  {
    List<SystemLifecycleEventHandler> handlers = StandInHost.instantiateRegistered(KEY);
    for (SystemLifecycleEventHandler handler : handlers)
    {
      handler.readyForRequests();
    }
  }
}
