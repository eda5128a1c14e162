// Stand-in for the host platform's system registry: named system-wide string values kept in a map.
package blackboard.data.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemRegistryUtil
{
  private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

  /** The stored value, or the default where none is stored or the stored one is blank. */
  public static String getString(String key, String defaultValue)
  {
    String value = VALUES.get(key);
    return (value == null || value.trim().length() == 0) ? defaultValue : value;
  }

  /** Stores the value; a null value removes the entry. */
  public static void setString(String key, String value)
  {
    if (value == null)
    {
      VALUES.remove(key);
    }
    else
    {
      VALUES.put(key, value);
    }
  }

  /** The stored value as it is, or the default where none is stored. */
  public static String getRawString(String key, String defaultValue)
  {
    String value = VALUES.get(key);
    return value == null ? defaultValue : value;
  }

  public static String getVarLengthString(String key, String defaultValue)
  {
    return getRawString(key, defaultValue);
  }

  public static void setVarLengthString(String key, String value)
  {
    setString(key, value);
  }

  /** Only "true" (any case) reads as true; the default where none is stored. */
  public static boolean getBoolean(String key, boolean defaultValue)
  {
    String value = VALUES.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static void setBoolean(String key, boolean value)
  {
    VALUES.put(key, Boolean.toString(value));
  }
}
