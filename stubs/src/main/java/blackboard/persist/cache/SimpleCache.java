// Stand-in for the host platform's simple cache: named in-memory caches of key/value pairs.
package blackboard.persist.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses name their caches at construction and reach them through {@link #getCache()}.
 */
public class SimpleCache
{
  private final Map<String, Map<Object, Object>> _caches = new ConcurrentHashMap<>();

  public SimpleCache(String[] cacheNames)
  {
    for (String n : cacheNames)
    {
      _caches.put(n, new ConcurrentHashMap<>());
    }
  }

  /** The caches of this object. */
  protected SimpleCache getCache()
  {
    return this;
  }

  private Map<Object, Object> cache(String cacheName)
  {
    return _caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>());
  }

  /** The cached value, or null. */
  public Object get(String cacheName, Object key)
  {
    return key == null ? null : cache(cacheName).get(key);
  }

  /** Caches the value; a null value removes the key. */
  public void put(String cacheName, Object key, Object value)
  {
    if (key == null)
    {
      return;
    }
    if (value == null)
    {
      cache(cacheName).remove(key);
    }
    else
    {
      cache(cacheName).put(key, value);
    }
  }

  public void flush(String cacheName, Object key)
  {
    if (key != null)
    {
      cache(cacheName).remove(key);
    }
  }

  public void flushAll(String cacheName)
  {
    cache(cacheName).clear();
  }
}
