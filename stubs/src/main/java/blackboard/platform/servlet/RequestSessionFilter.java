// Stand-in for the host platform's request session filter: the session cookie of a request.
package blackboard.platform.servlet;

import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.CookieUtil;

import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class RequestSessionFilter
{
  private RequestSessionFilter()
  {
  }

  /** The request's session cookie, or null. */
  public static Cookie getSessionCookie(HttpServletRequest request)
  {
    Set<Cookie> cookies = CookieUtil.getCookies(request, BbSessionManagerService.SESSION_COOKIE_NAME, false);
    return cookies.isEmpty() ? null : cookies.iterator().next();
  }
}
