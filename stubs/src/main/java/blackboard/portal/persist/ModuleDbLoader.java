// Stand-in for the host platform's portal module loader: loads portal modules from the in-memory store.
package blackboard.portal.persist;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;
import blackboard.portal.data.Module;

import java.util.List;

public interface ModuleDbLoader
{
  Module loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** Every stored module, in the order they were first stored. */
  List<Module> loadAll() throws PersistenceException;

  public static final class Default
  {
    /** The modules that the loader hands out and {@link Module#persist()} stores. */
    public static final MemoryObjectStore<Module> MODULES = new MemoryObjectStore<>(Module.DATA_TYPE, "Module");

    private static final ModuleDbLoader INSTANCE = new ModuleDbLoader()
    {
      @Override
      public Module loadById(Id id) throws KeyNotFoundException
      {
        return MODULES.loadById(id);
      }

      @Override
      public List<Module> loadAll()
      {
        return MODULES.loadWhere(m -> true);
      }
    };

    public static ModuleDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
