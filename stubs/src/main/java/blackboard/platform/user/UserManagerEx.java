// Stand-in for the host platform's user manager: marks a user as changed (its modified date).
package blackboard.platform.user;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;

import java.util.Calendar;

public class UserManagerEx
{
  public static final class Factory
  {
    private static final UserManagerEx INSTANCE = new UserManagerEx();

    private Factory()
    {
    }

    public static UserManagerEx getInstance()
    {
      return INSTANCE;
    }
  }

  /** Sets the user's modified date to now and stores it. */
  public void touchUser(Id userId)
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      user.setModifiedDate(Calendar.getInstance());
      UserDbPersister.Default.getInstance().persist(user);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot touch user " + userId, e);
    }
  }
}
