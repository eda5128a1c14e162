// Stand-in for the host platform's navigation application persister: stores navigation applications in the in-memory store.
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.PersistenceException;

import java.util.List;

public interface NavigationApplicationDbPersister
{
  void persist(NavigationApplication application) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final NavigationApplicationDbPersister INSTANCE = application -> {
      if (application.getApplication() == null)
      {
        throw new ValidationException("A navigation application needs an application name");
      }
      List<NavigationApplication> same = NavigationApplicationDbLoader.Default.APPLICATIONS.loadWhere(
          a -> application.getApplication().equals(a.getApplication()) && !a.getId().equals(application.getId()));
      if (!same.isEmpty())
      {
        throw new ValidationException("Navigation application already exists: " + application.getApplication());
      }
      NavigationApplicationDbLoader.Default.APPLICATIONS.persist(application);
    };

    public static NavigationApplicationDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
