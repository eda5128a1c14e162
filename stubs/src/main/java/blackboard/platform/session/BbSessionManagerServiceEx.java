// Stand-in for the host platform's extended session manager contract: creates a session authenticated as a user.
package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.platform.authentication.AuthenticationProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BbSessionManagerServiceEx extends BbSessionManagerService
{
  BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user,
                           AuthenticationProvider provider, String reason);
}
