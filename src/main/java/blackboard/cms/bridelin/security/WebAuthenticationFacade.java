/*
 * Authenticates an HTTP request. A BasicAuthenticator pulls credentials from the request, and the
 * platform AuthenticationManager validates them. On success the matching provider is stored on the
 * request and the user is returned.
 */
package blackboard.cms.bridelin.security;

import blackboard.data.user.User;
import blackboard.platform.authentication.AuthenticationManager;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;

import com.bridelin.common.api.BridelinException;
import com.bridelin.util.api.BasicAuthenticator;
import com.bridelin.util.api.UserAuthInfo;

import javax.servlet.http.HttpServletRequest;

public class WebAuthenticationFacade
{
  /**
   * This request attribute contains reference to AuthenticationProvider that successfully authenticated the user
   */
  public static final String PROVIDER_SESSION_KEY = "session.authentication.provider";

  /**
   * Returns null when there are no credentials, validation fails, or Bridelin throws; callers cannot
   * tell these cases apart.
   */
  public User getUserAuthentication(HttpServletRequest req)
  {
    try
    {
      BasicAuthenticator auth = getBasicAuthenticator();
      // A null result ends the method at once, before any call to the AuthenticationManager.
      UserAuthInfo authInfo = auth.getAuthInfo(req);
      if (authInfo == null)
        return null;

      AuthenticationManager am;
      am = (AuthenticationManager) AuthenticationManager.Factory.getInstance();
      ValidationSummary authSummary;
      authSummary = am.validateUser( authInfo.getUserName(),
                                     authInfo.getPassword(),
                                     req);

      // A Success status without a user is also a failure, so a non-null return always comes with
      // a Success status.
      if( authSummary.getStatus() != ValidationStatus.Success
          || authSummary.getUser() == null )
      {
        return null;
      }

      // Set only after validation passed; as a request attribute it lasts for this request alone.
      req.setAttribute(PROVIDER_SESSION_KEY, authSummary.getMatchingAuthenticationProvider());
      return authSummary.getUser();
    }
    catch(BridelinException xe)
    {
      return null;
    }
  }

  /**
   * Overridable hook so a subclass can supply another authenticator; each call builds a new one.
   */
  protected BasicAuthenticator getBasicAuthenticator()
  {
    return new BasicAuthenticator();
  }
}
