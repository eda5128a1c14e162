// Stand-in for the host platform's cookie helper: finds a request's cookies by name.
package blackboard.platform.session;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class CookieUtil
{
  private CookieUtil()
  {
  }

  /** The request's cookies with the name; with ignoreCase the name is compared without case. */
  public static Set<Cookie> getCookies(HttpServletRequest request, String name, boolean ignoreCase)
  {
    Set<Cookie> result = new LinkedHashSet<Cookie>();
    Cookie[] cookies = request == null ? null : request.getCookies();
    if (cookies != null && name != null)
    {
      for (Cookie cookie : cookies)
      {
        if (ignoreCase ? name.equalsIgnoreCase(cookie.getName()) : name.equals(cookie.getName()))
        {
          result.add(cookie);
        }
      }
    }
    return result;
  }
}
