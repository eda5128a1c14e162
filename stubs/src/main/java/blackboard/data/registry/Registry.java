// Stand-in for the host platform's object registry: named string values attached to a data object.
package blackboard.data.registry;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Registry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<String, String> _entries = new LinkedHashMap<>();

  /** The value under the key, or null. */
  public String getValue(String key)
  {
    return _entries.get(key);
  }

  public void setValue(String key, String value)
  {
    _entries.put(key, value);
  }

  public void removeEntry(String key)
  {
    _entries.remove(key);
  }

  public Map<String, String> getEntries()
  {
    return _entries;
  }
}
