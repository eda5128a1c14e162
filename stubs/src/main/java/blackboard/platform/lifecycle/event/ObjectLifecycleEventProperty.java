// Stand-in for the host platform's lifecycle event property: a changed property's name with its old and new value.
package blackboard.platform.lifecycle.event;

public class ObjectLifecycleEventProperty
{
  private final String _name;
  private final String _oldValue;
  private final String _newValue;

  public ObjectLifecycleEventProperty(String name, String oldValue, String newValue)
  {
    _name = name;
    _oldValue = oldValue;
    _newValue = newValue;
  }

  public String getName()
  {
    return _name;
  }

  public String getOldValue()
  {
    return _oldValue;
  }

  public String getNewValue()
  {
    return _newValue;
  }
}
