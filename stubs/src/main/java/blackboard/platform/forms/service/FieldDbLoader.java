// Stand-in for the host platform's form field loader: fields kept in memory by id.
package blackboard.platform.forms.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Field;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FieldDbLoader
{
  public static final class Default
  {
    private static final FieldDbLoader INSTANCE = new FieldDbLoader();

    private Default()
    {
    }

    public static FieldDbLoader getInstance()
    {
      return INSTANCE;
    }
  }

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, Field> _fields = new ConcurrentHashMap<Id, Field>();

  public Field loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    Field field = id == null ? null : _fields.get(id);
    if (field == null)
    {
      throw new KeyNotFoundException("No form field " + id);
    }
    return field;
  }

  /** Keeps the field (the host's form editor would); gives it an id when it has none. */
  public void persist(Field field)
  {
    if (!Id.isValid(field.getId()))
    {
      field.setId(Id.generateId(Field.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _fields.put(field.getId(), field);
  }
}
