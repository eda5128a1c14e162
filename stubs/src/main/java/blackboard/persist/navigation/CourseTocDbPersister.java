// Stand-in for the host platform's course menu persister: stores course menu entries in the in-memory menu store.
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.PersistenceException;

public interface CourseTocDbPersister
{
  void persist(CourseToc courseToc) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final CourseTocDbPersister INSTANCE = toc -> CourseTocDbLoader.Default.TOCS.persist(toc);

    public static CourseTocDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
