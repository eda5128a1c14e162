// Stand-in for the host platform's security event manager: logs fired security events as warnings and keeps them in memory.
package blackboard.platform.security.event;

import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityEventManager
{
  public static final class Factory
  {
    private static final SecurityEventManager INSTANCE = new SecurityEventManager();

    private Factory()
    {
    }

    public static SecurityEventManager getInstance()
    {
      return INSTANCE;
    }
  }

  private final List<SecurityEvent> _events = new CopyOnWriteArrayList<SecurityEvent>();

  public void fireEvent(SecurityEvent event)
  {
    _events.add(event);
    LogServiceFactory.getInstance().logWarning("Security event " + event.getCode() + " (" + event.getType() + "): "
                                               + event.getMessage(), event.getException());
  }

  public List<SecurityEvent> getEvents()
  {
    return new ArrayList<SecurityEvent>(_events);
  }
}
