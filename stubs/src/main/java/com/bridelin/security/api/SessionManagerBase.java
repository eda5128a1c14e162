// Stand-in for the storage server's session manager base class: the plug-in (named by storage.sessionManager) that
// finds the user of a request.
package com.bridelin.security.api;

import com.bridelin.common.PlugIns;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.StorageServerException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SessionManagerBase
{
  public abstract UserBase getUserFromAuthentication(HttpServletRequest req)
    throws AuthenticationException, WFSSecurityException;

  public abstract void deleteSession(String sessionID, HttpServletRequest req) throws WFSSecurityException;

  public abstract String getSessionID(HttpServletRequest req) throws WFSSecurityException;

  public abstract void addSessionToResponse(HttpServletRequest req, HttpServletResponse res, String sessionID)
    throws WFSSecurityException;

  public abstract void removeSessionFromResponse(HttpServletRequest req, HttpServletResponse res)
    throws WFSSecurityException;

  public abstract String findValidSession(UserBase userBase) throws WFSSecurityException;

  public abstract String createSession(UserBase userBase, HttpServletRequest req) throws WFSSecurityException;

  public abstract UserBase getUserFromSession(String sessionID, HttpServletRequest req) throws BridelinException;

  public abstract int generateHttpLoginResponse(BridelinServletContext context) throws WFSSecurityException;

  /**
   * The user of a request as the registered session manager finds it: from the request's session, else from its
   * authentication; the unauthenticated principal when neither gives one.
   */
  public static UserBase userForRequest(HttpServletRequest req) throws StorageServerException
  {
    SessionManagerBase mgr = PlugIns.instance(PlugIns.SESSION_MANAGER, SessionManagerBase.class);
    UserBase user = null;
    if (mgr != null)
    {
      try
      {
        String sessionId = mgr.getSessionID(req);
        if (sessionId != null)
        {
          user = mgr.getUserFromSession(sessionId, req);
        }
        if (user == null)
        {
          user = mgr.getUserFromAuthentication(req);
        }
      }
      catch (BridelinException e)
      {
        throw new StorageServerException("Session manager failed", e);
      }
    }
    if (user == null)
    {
      try
      {
        user = PrincipalManager.getBridelinCorePrincipalManagerImpl().getUnauthenticatedPrincipal();
      }
      catch (BridelinException e)
      {
        throw new StorageServerException("No principal", e);
      }
    }
    return user;
  }
}
