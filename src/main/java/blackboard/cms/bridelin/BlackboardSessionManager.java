package blackboard.cms.bridelin;

import blackboard.platform.context.Context;

import com.bridelin.security.api.UserBase;

/**
 * Extension ("blackboard.bridelin.sessionManager") through which a plug-in with its own
 * authentication names the storage user of a request. The session manager asks every registered
 * extension before it falls back to the Blackboard user.
 */
public interface BlackboardSessionManager
{
  /**
   * @return the storage user that the plug-in authenticated for the request of the given context,
   *         or null if the plug-in does not know the request.
   */
  UserBase getUserBaseFromRequestInContext(Context ctx) throws Exception;

  /**
   * @return the storage user that the plug-in authenticated earlier in this session, or null.
   *         Asked when the Blackboard user is a guest.
   */
  UserBase getPreviouslyAuthenticatedUser() throws Exception;
}
