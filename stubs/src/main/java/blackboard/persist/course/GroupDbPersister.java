// Stand-in for the host platform's course group persister: stores groups in the in-memory group store.
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Group;
import blackboard.persist.PersistenceException;

public interface GroupDbPersister
{
  void persist(Group group) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final GroupDbPersister INSTANCE = group -> GroupDbLoader.Default.GROUPS.persist(group);

    public static GroupDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
