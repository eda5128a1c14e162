// Stand-in for the host platform's extended user loader: also finds users whose rows are marked deleted.
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.impl.UserDbLoaderImpl;

import java.sql.Connection;

public interface UserDbLoaderEx extends UserDbLoader
{
  User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  User loadByUserNameIgnoreRowStatus(String userName, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Loads the user straight from the table, past any cache. */
  User loadByUserNameFromDB(String userName) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserDbLoader getInstance() throws PersistenceException
    {
      return UserDbLoaderImpl.INSTANCE;
    }
  }
}
