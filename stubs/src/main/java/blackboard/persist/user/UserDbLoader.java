// Stand-in for the host platform's user loader: loads users from the host's users table.
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.impl.UserDbLoaderImpl;

import java.util.List;

/**
 * Declares the user lookups; getInstance hands back the single UserDbLoaderImpl instance.
 */
public interface UserDbLoader
{
  User loadById(Id id) throws KeyNotFoundException, PersistenceException;

  User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException;

  User loadGuestUser() throws KeyNotFoundException, PersistenceException;

  List<User> loadAll() throws PersistenceException;

  public static final class Default
  {
    public static UserDbLoader getInstance() throws PersistenceException
    {
      return UserDbLoaderImpl.INSTANCE;
    }
  }
}
