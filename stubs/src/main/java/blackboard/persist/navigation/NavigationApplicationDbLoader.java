// Stand-in for the host platform's navigation application loader: loads navigation applications from the in-memory store.
package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;

import java.util.List;

public interface NavigationApplicationDbLoader
{
  NavigationApplication loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** Loads by application name (e.g. a tool's handle); KeyNotFoundException where none is stored. */
  NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /** The navigation applications that the loader and {@link NavigationApplicationDbPersister} share. */
    static final MemoryObjectStore<NavigationApplication> APPLICATIONS =
        new MemoryObjectStore<>(NavigationApplication.DATA_TYPE, "Navigation application");

    private static final NavigationApplicationDbLoader INSTANCE = new NavigationApplicationDbLoader()
    {
      @Override
      public NavigationApplication loadById(Id id) throws KeyNotFoundException
      {
        return APPLICATIONS.loadById(id);
      }

      @Override
      public NavigationApplication loadByApplication(String application) throws KeyNotFoundException
      {
        List<NavigationApplication> found = APPLICATIONS.loadWhere(a -> application != null && application.equals(a.getApplication()));
        if (found.isEmpty())
        {
          throw new KeyNotFoundException("Navigation application not found: " + application);
        }
        return found.get(0);
      }
    };

    public static NavigationApplicationDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
