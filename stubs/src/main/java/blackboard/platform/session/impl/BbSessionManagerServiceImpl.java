// Stand-in for the host platform's session manager: sessions in memory, found by the request's session cookie or attribute.
package blackboard.platform.session.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BbSessionManagerServiceImpl implements BbSessionManagerServiceEx
{
  /** Request attribute holding the session id once it is known for the request. */
  public static final String SESSION_ID_ATTRIBUTE = "blackboard.platform.session.id";

  private final AtomicLong _nextKey = new AtomicLong(1);
  private final Map<String, StoredSession> _byCookie = new ConcurrentHashMap<String, StoredSession>();

  private static final class StoredSession extends BbSession
  {
    final String _cookieValue;

    StoredSession(long key, String cookieValue)
    {
      super(Id.generateId(DATA_TYPE, key), key, cookieValue, cookieValue + ":secure");
      _cookieValue = cookieValue;
    }

    void setUser(User user)
    {
      authenticate(user);
    }
  }

  /** The cookie value of a session made by this manager; null for others. */
  public String getCookieValue(BbSession session)
  {
    return session instanceof StoredSession ? ((StoredSession) session)._cookieValue : null;
  }

  private String findCookieValue(HttpServletRequest request)
  {
    if (request == null)
    {
      return null;
    }
    Object attribute = request.getAttribute(SESSION_ID_ATTRIBUTE);
    if (attribute instanceof String)
    {
      return (String) attribute;
    }
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (SESSION_COOKIE_NAME.equals(cookie.getName()))
        {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  @Override
  public BbSession getSession(HttpServletRequest request)
  {
    String value = findCookieValue(request);
    StoredSession session = value == null ? null : _byCookie.get(value);
    return session == null ? new NullSession() : session;
  }

  @Override
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response)
  {
    String value = findCookieValue(request);
    StoredSession session = value == null ? null : _byCookie.get(value);
    if (session == null)
    {
      session = createStored();
      if (request != null)
      {
        request.setAttribute(SESSION_ID_ATTRIBUTE, session._cookieValue);
      }
      if (response != null)
      {
        response.addCookie(newCookie(session._cookieValue));
      }
    }
    return session;
  }

  @Override
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user,
                                  AuthenticationProvider provider, String reason)
  {
    StoredSession session = (StoredSession) safeGetSession(request, response);
    session.setUser(user);
    return session;
  }

  @Override
  public BbSession getSessionById(Id sessionId)
  {
    for (StoredSession session : _byCookie.values())
    {
      if (session.getId().equals(sessionId))
      {
        return session;
      }
    }
    return null;
  }

  /** A new unauthenticated session kept in memory. */
  public BbSession createSession()
  {
    return createStored();
  }

  private StoredSession createStored()
  {
    StoredSession session = new StoredSession(_nextKey.getAndIncrement(), UUID.randomUUID().toString().replace("-", ""));
    _byCookie.put(session._cookieValue, session);
    return session;
  }

  /** A new session authenticated as the user. */
  public BbSession createSession(User user)
  {
    StoredSession session = createStored();
    session.setUser(user);
    return session;
  }

  public Collection<BbSession> getSessions()
  {
    return new ArrayList<BbSession>(_byCookie.values());
  }

  public Cookie newCookie(String value)
  {
    Cookie cookie = new Cookie(SESSION_COOKIE_NAME, value);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    return cookie;
  }
}
