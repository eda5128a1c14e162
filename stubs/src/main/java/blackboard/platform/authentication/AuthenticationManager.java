// Stand-in for the host platform's authentication manager: checks a user name and password against passwords kept in memory (set by the host's part).
package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationManager
{
  public static final class Factory
  {
    private static final AuthenticationManager INSTANCE = new AuthenticationManager();

    private Factory()
    {
    }

    public static AuthenticationManager getInstance()
    {
      return INSTANCE;
    }
  }

  private final AuthenticationProvider _provider = new AuthenticationProvider("internal");
  private final Map<String, String> _passwords = new ConcurrentHashMap<String, String>();

  /** Sets the password with which a user name authenticates. */
  public void setPassword(String userName, String password)
  {
    _passwords.put(userName, password);
  }

  public ValidationSummary validateUser(String userName, String password, HttpServletRequest request)
  {
    User user;
    try
    {
      user = userName == null ? null : UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (PersistenceException e)
    {
      user = null;
    }
    if (user == null)
    {
      return new ValidationSummary(ValidationStatus.UserNotFound, null, null);
    }
    String expected = _passwords.get(userName);
    if (expected == null || !expected.equals(password) || !user.getIsAvailable())
    {
      return new ValidationSummary(ValidationStatus.Failure, null, null);
    }
    return new ValidationSummary(ValidationStatus.Success, user, _provider);
  }
}
