// Stand-in for the host platform's session cookie helper: the session id of a request's session and its cookie.
package blackboard.platform.servlet;

import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SessionCookieUtil
{
  private SessionCookieUtil()
  {
  }

  /** The id (cookie value) of the session; null when the session has none. */
  public static String getSessionId(HttpServletRequest request, BbSession session)
  {
    return session == null ? null : BbSessionManagerServiceFactory.getServiceImpl().getCookieValue(session);
  }

  /** Adds the cookie of the request's session to the response. */
  public static void addSessionCookie(HttpServletRequest request, HttpServletResponse response)
  {
    String value = getSessionId(request, BbSessionManagerServiceFactory.getInstance().getSession(request));
    if (value != null && response != null)
    {
      response.addCookie(BbSessionManagerServiceFactory.getServiceImpl().newCookie(value));
    }
  }
}
