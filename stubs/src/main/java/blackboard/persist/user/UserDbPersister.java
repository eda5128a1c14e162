// Stand-in for the host platform's user persister: stores users in the host's users table and fires user lifecycle events.
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.impl.UserDbPersisterImpl;

public interface UserDbPersister
{
  void persist(User user) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserDbPersister getInstance() throws PersistenceException
    {
      return UserDbPersisterImpl.INSTANCE;
    }
  }
}
