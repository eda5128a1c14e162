// Stand-in for the host platform's session manager contract: finds or creates the session of a request.
package blackboard.platform.session;

import blackboard.persist.Id;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BbSessionManagerService
{
  String SESSION_COOKIE_NAME = "session_id";

  /** The request's session, or a NullSession when it has none. */
  BbSession getSession(HttpServletRequest request);

  /** The request's session, created (unauthenticated) with its cookie when it has none. */
  BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response);

  BbSession getSessionById(Id sessionId);
}
