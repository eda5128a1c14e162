// Stand-in for the host platform's course registry: named string values per course, kept in a map.
package blackboard.data.registry;

import blackboard.persist.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CourseRegistryUtil
{
  private static final Map<Id, Map<String, String>> VALUES = new ConcurrentHashMap<>();

  /** The value stored for the course under the key, or the default where none is stored. */
  public static String getString(Id courseId, String key, String defaultValue)
  {
    if (courseId == null)
    {
      return defaultValue;
    }
    Map<String, String> values = VALUES.get(courseId);
    String value = values == null ? null : values.get(key);
    return value == null ? defaultValue : value;
  }

  /** Stores the value for the course; a null value removes the entry. */
  public static void setString(Id courseId, String key, String value)
  {
    Map<String, String> values = VALUES.computeIfAbsent(courseId, id -> new ConcurrentHashMap<>());
    if (value == null)
    {
      values.remove(key);
    }
    else
    {
      values.put(key, value);
    }
  }
}
