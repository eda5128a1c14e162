// Stand-in for the host platform's attribute bag of a data object: named values kept in a map.
package blackboard.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class BbAttributes
{
  private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

  public Object get(String name)
  {
    return _values.get(name);
  }

  public void set(String name, Object value)
  {
    if (value == null)
    {
      _values.remove(name);
    }
    else
    {
      _values.put(name, value);
    }
  }

  public boolean isSet(String name)
  {
    return _values.containsKey(name);
  }

  /** Copies in the values of the given attributes that this bag does not hold yet. */
  public void addBbAttributes(BbAttributes other)
  {
    if (other == null)
    {
      return;
    }
    for (Map.Entry<String, Object> e : other._values.entrySet())
    {
      if (!_values.containsKey(e.getKey()))
      {
        _values.put(e.getKey(), e.getValue());
      }
    }
  }
}
