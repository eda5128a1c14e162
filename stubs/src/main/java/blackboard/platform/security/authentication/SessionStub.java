// Stand-in for the host platform's session stub: ties the request's session to a user by user name.
package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;

import javax.servlet.http.HttpServletRequest;

public class SessionStub
{
  private final HttpServletRequest _request;

  public SessionStub(HttpServletRequest request)
  {
    _request = request;
  }

  /** Authenticates the request's session (made if need be) as the user with the name. */
  public BbSession associateSessionWithUser(String userName) throws BbAuthenticationFailedException, BbSecurityException
  {
    if (_request == null)
    {
      throw new BbSecurityException("No request to take the session from");
    }
    User user;
    try
    {
      user = UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (PersistenceException e)
    {
      throw new BbAuthenticationFailedException("No user " + userName, e);
    }
    if (user == null || !user.getIsAvailable())
    {
      throw new BbAuthenticationFailedException("User " + userName + " is not available");
    }
    return BbSessionManagerServiceExFactory.getInstance().safeGetSession(_request, null, user, null, "SessionStub");
  }
}
