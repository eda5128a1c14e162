// Stand-in for the host platform's navigation application persister: stores navigation applications in the in-memory store.
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.PersistenceException;

public interface NavigationApplicationDbPersister
{
  void persist(NavigationApplication application) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final NavigationApplicationDbPersister INSTANCE = application -> NavigationApplicationDbLoader.Default.APPLICATIONS.persist(application);

    public static NavigationApplicationDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
