// Stand-in for the host platform's lifecycle event: what happened to an object (create, update, delete) with its properties.
package blackboard.platform.lifecycle.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseLifecycleEvent
{
  public enum EventType
  {
    CREATE, UPDATE, DELETE
  }

  private final EventType _eventType;
  private final Map<String, ObjectLifecycleEventProperty> _properties = new LinkedHashMap<String, ObjectLifecycleEventProperty>();

  public BaseLifecycleEvent(EventType eventType)
  {
    _eventType = eventType;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public void addProperty(ObjectLifecycleEventProperty property)
  {
    _properties.put(property.getName(), property);
  }

  public ObjectLifecycleEventProperty getProperty(String name)
  {
    return _properties.get(name);
  }

  /**
   * The property's values: the new value then the old one, leaving out what is unset (so a deleted
   * object's property gives its last value first); null when the event has no such property.
   */
  public String[] getPropertyValue(String name)
  {
    ObjectLifecycleEventProperty p = _properties.get(name);
    if (p == null)
    {
      return null;
    }
    if (p.getNewValue() == null)
    {
      return new String[] { p.getOldValue() };
    }
    if (p.getOldValue() == null)
    {
      return new String[] { p.getNewValue() };
    }
    return new String[] { p.getNewValue(), p.getOldValue() };
  }
}
