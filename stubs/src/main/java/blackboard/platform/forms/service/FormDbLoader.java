// Stand-in for the host platform's form loader: metadata forms kept in memory by id.
package blackboard.platform.forms.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FormDbLoader
{
  public static final class Default
  {
    private static final FormDbLoader INSTANCE = new FormDbLoader();

    private Default()
    {
    }

    public static FormDbLoader getInstance()
    {
      return INSTANCE;
    }
  }

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, Form> _forms = new ConcurrentHashMap<Id, Form>();

  public Form loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    Form form = id == null ? null : _forms.get(id);
    if (form == null)
    {
      throw new KeyNotFoundException("No form " + id);
    }
    return form;
  }

  /** Keeps the form (the host's form editor would); gives it an id when it has none. */
  public void persist(Form form)
  {
    if (!Id.isValid(form.getId()))
    {
      form.setId(Id.generateId(Form.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _forms.put(form.getId(), form);
  }
}
