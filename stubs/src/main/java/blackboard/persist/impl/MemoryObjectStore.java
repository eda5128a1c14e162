// Stand-in for the host platform's persistence layer: an in-memory table of data objects of one type, keyed by Id.
package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PkId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Holds the objects that a loader hands out and a persister stores, in insertion order. Persisting
 * an object without a valid id gives it a new id of the store's data type.
 */
public class MemoryObjectStore<T extends BbObject>
{
  private final DataType _dataType;
  private final String _what;
  private final Map<Id, T> _objects = new LinkedHashMap<>();
  private final AtomicLong _nextPk1 = new AtomicLong(1);

  public MemoryObjectStore(DataType dataType, String what)
  {
    _dataType = dataType;
    _what = what;
  }

  public synchronized void persist(T object)
  {
    Calendar now = Calendar.getInstance();
    if (!Id.isValid(object.getId()))
    {
      object.setId(new PkId(_dataType, _nextPk1.getAndIncrement(), 1));
    }
    if (object.getCreatedDate() == null)
    {
      object.setCreatedDate(now);
    }
    object.setModifiedDate(now);
    _objects.put(object.getId(), object);
  }

  public synchronized T loadById(Id id) throws KeyNotFoundException
  {
    T object = id == null ? null : _objects.get(id);
    if (object == null)
    {
      throw new KeyNotFoundException(_what + " not found: " + (id == null ? null : id.toExternalString()));
    }
    return object;
  }

  public synchronized boolean contains(Id id)
  {
    return id != null && _objects.containsKey(id);
  }

  /** The objects that match, in the order they were first stored. */
  public synchronized List<T> loadWhere(Predicate<T> filter)
  {
    List<T> result = new ArrayList<>();
    for (T object : _objects.values())
    {
      if (filter.test(object))
      {
        result.add(object);
      }
    }
    return result;
  }

  public synchronized void deleteById(Id id) throws KeyNotFoundException
  {
    if (id == null || _objects.remove(id) == null)
    {
      throw new KeyNotFoundException(_what + " not found: " + (id == null ? null : id.toExternalString()));
    }
  }
}
