// Stand-in for the host platform's session store access: tells which session hashes belong to live sessions of the in-memory session manager.
package blackboard.platform.session.impl;

import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SessionDAO
{
  public static final class Factory
  {
    private static final SessionDAO INSTANCE = new SessionDAO();

    private Factory()
    {
    }

    public static SessionDAO getInstance()
    {
      return INSTANCE;
    }
  }

  /** Those of the given hashes that are the id hash of a live session. */
  public Set<String> getValidSessionsByHash(Collection<String> hashes) throws SQLException
  {
    Set<String> result = new HashSet<String>();
    for (BbSession session : BbSessionManagerServiceFactory.getServiceImpl().getSessions())
    {
      if (hashes.contains(session.getBbSessionIdMd5()))
      {
        result.add(session.getBbSessionIdMd5());
      }
    }
    return result;
  }

  /** Those of the given hashes that are the secure id hash of a live session. */
  public Set<String> getValidSessionsBySecuredHash(Collection<String> hashes) throws SQLException
  {
    Set<String> result = new HashSet<String>();
    for (BbSession session : BbSessionManagerServiceFactory.getServiceImpl().getSessions())
    {
      if (hashes.contains(session.getBbSecureSessionIdMd5()))
      {
        result.add(session.getBbSecureSessionIdMd5());
      }
    }
    return result;
  }
}
