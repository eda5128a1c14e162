package blackboard.cms.util;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.SessionStub;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes sure a request has a safe session. If the session id attribute is not set on the request and the session
 * is not authenticated, the session is associated with the guest user.
 */
public class ForceSafeSession {

  /**
   * Forces a safe session for the request.
   * 
   * @param request
   *          incoming request
   * @param response
   *          outgoing response
   * @return true if session was updated
   */
  public static boolean forceSafeSession(HttpServletRequest request, HttpServletResponse response) {

    // True only when the request already carries the int-session-id attribute. The guest path
    // returns false.
    boolean sessionUpdated = false;
    ContextManager cm = null;
    Context ctx = null;
    try {
      cm = ContextManagerFactory.getInstance();
      // The context set here is released in finally, but only if setContext returned one.
      ctx = cm.setContext(request);
      BbSession ses = BbSessionManagerServiceFactory.getInstance().safeGetSession(request, response);
      String bbSessionIdMd5 = (String) request.getAttribute("int-session-id");
      if (bbSessionIdMd5 != null) {
        sessionUpdated = true;
      } else {
        // only an unauthenticated session is treated as guest
        if (!ses.isAuthenticated()) {
          // marks this session as a guest session
          SessionStub stuby = new SessionStub(request);
          // Authenticated sessions are left as they are. Only unauthenticated ones are bound to
          // the guest user.
          stuby.associateSessionWithUser("guest");
        }
      }
    } catch (BbAuthenticationFailedException | BbSecurityException e) {
      // Authentication failures are rethrown unchecked, so callers never see a false return for
      // them.
      throw new NestedRuntimeException(e);
    } finally {
      if (ctx != null) {
        cm.releaseContext();
      }
    }
    return sessionUpdated;
  }
}
