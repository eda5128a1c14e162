package blackboard.cms.bridelin.impl;

import blackboard.cms.bridelin.BlackboardSessionManager;
import blackboard.cms.bridelin.security.WebAuthenticationFacade;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.NullSession;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class extends the com.bridelin.security.api.SessionManagerBase and maps Bridelin sessions
 * onto Blackboard sessions.
 */
public class BlackboardSessionMgr extends com.bridelin.security.api.SessionManagerBase
{
  /*
   * Returns the userbase object for the user of the current context
   * @see com.bridelin.security.api.SessionManagerBase#getUserFromAuthentication(javax.servlet.http.HttpServletRequest)
   */
  public UserBase getUserFromAuthentication(HttpServletRequest req)
    throws com.bridelin.security.api.AuthenticationException,
    com.bridelin.security.api.WFSSecurityException
  {
    // Stays null until the context user is read; a plugin-supplied principal below is returned
    // even when this is null.
    User user = null;

    try
    {
      // Every decision here is made from the current request context's user, not from the
      // request's session cookie.
      ContextManager cm = ContextManagerFactory.getInstance();
      Context ctx = cm.getContext();

      user = ctx.getUser();

      // Check if they support a different authentication system
      Collection<BlackboardSessionManager> gMgrs = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.bridelin.sessionManager", true);
      // Registered session-manager extensions are consulted before Blackboard's own user. The
      // first non-null principal wins, so registration order decides between plugins.
      for (BlackboardSessionManager gMgr : gMgrs)
      {
        UserBase ub = gMgr.getUserBaseFromRequestInContext(ctx);
        if (ub != null)
          return ub;
      }


      // They don't, so use Blackboard
      if (user == null || user.isGuest())
      {
        // Check if the user is authenticated through Web Authentication Modules (SSO)
        User wamUser = new WebAuthenticationFacade().getUserAuthentication(req);
        if (wamUser != null)
          user = wamUser;
      }

      // No user at all yields null, which is distinct from the guest case below that yields the
      // unauthenticated principal.
      if (user == null)
      {
        LogServiceFactory.getInstance().logDebug("BlackboardSessionMgr:getUserFromAuthentication - null user");
        return null;
      }

      // For a guest, a plugin's previously authenticated principal takes priority over the
      // unauthenticated principal.
      if (user.isGuest())
      {
        // Check if there is a previously authenticated user (via the plugin). If that is null, then get the 
        // Bridelin Unauthenticated principal
        for (BlackboardSessionManager gMgr : gMgrs)
        {
          UserBase ub = gMgr.getPreviouslyAuthenticatedUser();
          if (ub != null)
            return ub;
        }

        return PrincipalManager.getBridelinCorePrincipalManagerImpl().getUnauthenticatedPrincipal();
      }

      // This may still return null, since buildBlackboardUser returns null when it cannot build
      // the principal.
      return BlackboardUser.buildBlackboardUser(user);
    }// try
    catch (Exception e)
    {
      // AuthenticationException passes through unchanged so callers can tell a failed login from
      // other errors. Everything else, including runtime exceptions, is wrapped in
      // WFSSecurityException.
      if (e instanceof com.bridelin.security.api.AuthenticationException)
      {
        throw (com.bridelin.security.api.AuthenticationException)e;
      }
      else
      {
        throw new com.bridelin.security.api.WFSSecurityException("BlackboardSessionMgr.getUserFromAuthentication()", e);
      }
    }// catch
  }// getUserFromAuthentication()


  /**
   * Does nothing; sessions are managed by Blackboard.
   * 
   * @param sessionID -
   *          the bridelin session ID
   * @param req -
   *          the servlet request
   */
  public void deleteSession(String sessionID, HttpServletRequest req)
  {}


  /**
   * Returns the session ID of the current Blackboard session, or null if there is no authenticated
   * non-guest session.
   * 
   * @param req -
   *          the servlet request
   * @return - the bridelin session ID
   */
  public String getSessionID(HttpServletRequest req)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);

    try
    {
      // An unauthenticated session never has a Bridelin session ID.
      if (!session.isAuthenticated())
        return null;

      // The guest user is loaded on every call. If it cannot be found, the KeyNotFoundException
      // path returns null without logging.
      Id guestId = UserDbLoader.Default.getInstance().loadGuestUser().getId();

      // An authenticated guest session counts as no session.
      if ( session.getUserId().equals(guestId))
      {
        return null;
      }
      
      return SessionCookieUtil.getSessionId(req, session);
    }
    catch (KeyNotFoundException knfe)
    {
      // Do nothing
    }
    catch (PersistenceException e)
    {
      // Other persistence errors are logged and also end in null.
      LogServiceFactory.getInstance().logError("Exception occurred while getting session id", e);
    }

    return null;
  }// getSessionID()


  /**
   * Adds the session cookie to the response, so as to store the session info in the user's browser
   * 
   * @param req -
   *          the servlet request
   * @param res -
   *          the servlet response
   * @param sessionID -
   *          the bridelin session ID
   */
  @SuppressWarnings("deprecation")
  public void addSessionToResponse(HttpServletRequest req, HttpServletResponse res, String sessionID)
  {
    // The sessionID argument is not used; the cookie is derived from the request's current
    // session.
    SessionCookieUtil.addSessionCookie(req, res);
  }// addSessionToResponse()


  /**
   * Does nothing; the session cookie is left in the response.
   * 
   * @param req -
   *          the servlet request
   * @param res -
   *          the servlet response
   */
  @SuppressWarnings("deprecation")
  public void removeSessionFromResponse(HttpServletRequest req, HttpServletResponse res)
  {
    // Nothing to do here
    return;
  }// removeSessionFromResponse()


  /**
   * Locates an existing session for user. Always returns null, meaning that no such session is known
   * and createSession should be called instead.
   * 
   * @param userBase -
   *          the UserBase we want to find
   * @return - always null
   */
  public String findValidSession(UserBase userBase)
  {
    return null;// no support yet
  }// findValidSession()


  /**
   * Makes a new session for login and returns its session ID. Apple WebDAV clients get no session.
   * 
   * @param userBase -
   *          the UserBase that we are making the session for
   * @param req -
   *          the servlet request
   * @return - the bridelin session ID that will be passed back in to the other methods
   */
  public String createSession(UserBase userBase, HttpServletRequest req)
    throws com.bridelin.security.api.WFSSecurityException
  {
    BbSession session = null;
    BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();

    // User-Agent of Apple OS WebDAV clients
    String appleWebdavPattern = "^WebDAVFS.*Darwin.*$";

    // Get the User-Agent request header, check for empty
    String userAgent = req.getHeader("User-Agent");
    AuthenticationProvider provider = getAuthProvider(req);
    // A missing or empty User-Agent is never treated as an Apple client. String.matches needs the
    // whole header to fit, e.g. "WebDAVFS/3.0 Darwin/9.8.0" matches.
    boolean isAppleWebdavClient = StringUtil.isEmpty(userAgent) ? false : (userAgent.matches(appleWebdavPattern));

    if (isAppleWebdavClient)
    {
      // These clients get a null session ID and no Blackboard session is created.
      return null;
    }

    User user = null;
    // Principals that are not BlackboardUser, such as plugin principals, reach safeGetSession with
    // a null user.
    if (userBase instanceof BlackboardUser)
    {
      BlackboardUser bbUser = (BlackboardUser)userBase;
      user = bbUser.getUser();
    } 

    // The provider comes from a request attribute and may be null when nothing set it.
    session = sessionMgr.safeGetSession(req, null, user, provider, "Bridelin Authentication");

    return SessionCookieUtil.getSessionId(req, session);
  }// createSession()


  /**
   * Returns the UserBase for the user of the current context if the session is authenticated;
   * there may not be any logged in user for that session!
   * 
   * @param sessionID -
   *          the bridelin session ID, as passed in to the other methods
   * @param req -
   *          the servlet request
   * @return - the UserBase of the logged in user, or null
   */
  public UserBase getUserFromSession(String sessionID, HttpServletRequest req)
    throws com.bridelin.common.api.BridelinException
  {
    // The sessionID argument is not used. The session is taken from the request and the user from
    // the context, so the two must describe the same login.
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);

    if (session.isAuthenticated() )
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      User user = cm.getContext().getUser();
    
      if ( user != null )
      {
        return BlackboardUser.buildBlackboardUser(user);
      }
    }

    return null;
  }// getUserFromSession()


  /**
   * Generate an http login response when a request was not authenticated. Non-guest GET requests for
   * resource URLs are redirected to the login page, guest users get a 404 and all others get a 401 with a
   * BASIC authentication challenge.
   * 
   * @param context -
   *          the BridelinServletContext as passed in by the calling method; this contains access to the servlet
   *          API
   * @return the HTTP status set on the response
   */
  public int generateHttpLoginResponse(BridelinServletContext context)
    throws com.bridelin.security.api.WFSSecurityException
  {
    if (context == null)
    {
      String msg = "BlackboardSessionMgr.generateHttpLoginResponse() - Context is null";
      throw new com.bridelin.security.api.WFSSecurityException(msg);
    }

    HttpServletRequest request = context.getHttpServletRequest();
    HttpServletResponse response = context.getHttpServletResponse();

    // Don't redirect if the user is a guest
    String requestPath = request.getRequestURI();
    // The method comparison ignores case; only GET requests are ever redirected.
    boolean isGet = "get".equalsIgnoreCase(request.getMethod());
    boolean isXidUrl = ResourceUtil.isASConstructedURL(requestPath);
    boolean isPidUrl = ResourceUtil.isValidPid(requestPath);
    boolean isInternalRequest = requestPath.startsWith("/bbcswebdav/internal");
    User contextUser = ContextManagerFactory.getInstance().getContext().getUser();
    // A missing context user counts as not a guest, so it falls through to the redirect or the 401
    // branch.
    boolean isGuestUser = (contextUser != null && contextUser.isGuest());

    // Only GETs of resource URLs (pid, constructed xid, or /bbcswebdav/internal) are sent to the
    // login page. WebDAV and other methods get the BASIC challenge instead.
    if (!isGuestUser && isGet && (isPidUrl || isXidUrl || isInternalRequest))
    {
      String redirectUrl = UrlUtil.generateLoginUrl(requestPath, true);
      try
      {
        // sendRedirect sets the 302 itself; callers act on the returned code.
        response.sendRedirect(redirectUrl);
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        return HttpServletResponse.SC_MOVED_TEMPORARILY;
      }
      catch (IOException ie)
      {
        throw new com.bridelin.security.api.WFSSecurityException("Failed to redirect on failed bridelin auth to: "
            + redirectUrl, ie);
      }
    }
    else if (isGuestUser)
    {
      // Guests get 404 rather than a challenge, so no login prompt is shown for them.
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return HttpServletResponse.SC_NOT_FOUND;
    }
    else
    {
      // The realm is the request's server name, e.g. BASIC realm="host1".
      response.setHeader("WWW-Authenticate", getBasicAuthHeaderValue(request.getServerName()));
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return HttpServletResponse.SC_UNAUTHORIZED;
    }
  }


  /**
   * This is to be called when we're using bridelin ticketing. If the user is using a ticket and there is no
   * session yet, a session is created and added to the response.
   * 
   * @param req - the HttpServletRequest
   * @param res - the HttpServletResponse
   * @param user - the bridelin user who had a ticket
   */
  public static void createAndAddSessionToResponseForTicket(HttpServletRequest req, HttpServletResponse res, UserBase user)
    throws com.bridelin.security.api.WFSSecurityException
  {
    // Only ticket users get a session here; all others leave the response untouched.
    if (Ticket.isUsingTicket(user))
    {
      BbSessionManagerService sessionMgr = BbSessionManagerServiceFactory.getInstance();
      
      BbSession session = sessionMgr.getSession(req);
      
      // If there is no session (a NullSession) the session has not been created before
      if (session instanceof NullSession)
      {
        // The method is static, so a fresh manager instance is used. The class keeps no state, so
        // this has no side effects of its own.
        BlackboardSessionMgr bbSessionMgr = new BlackboardSessionMgr();
        String sessionId = bbSessionMgr.createSession(user, req);
        // For Apple WebDAV clients createSession returns null, but the cookie is still added
        // because addSessionToResponse ignores the ID.
        bbSessionMgr.addSessionToResponse(req, res, sessionId);
      }
    }
  }// createAndAddSessionToResponseForTicket()

  private String getBasicAuthHeaderValue(String realm) {
    return "BASIC realm=\"" + realm + "\"";
  }
  
    /*
   * Return the AuthenticationProvider from the request
   */
  private AuthenticationProvider getAuthProvider(HttpServletRequest request) {
    // This yields null when the attribute is absent. A value of another type throws
    // ClassCastException.
    return (AuthenticationProvider) request.getAttribute("session.authentication.provider");
  }

}// BlackboardSessionMgr.java
