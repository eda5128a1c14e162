// Stand-in for the host platform's session manager factory: hands out the one in-memory session manager.
package blackboard.platform.session;

import blackboard.platform.session.impl.BbSessionManagerServiceImpl;

public final class BbSessionManagerServiceFactory
{
  private static final BbSessionManagerServiceImpl INSTANCE = new BbSessionManagerServiceImpl();

  private BbSessionManagerServiceFactory()
  {
  }

  public static BbSessionManagerService getInstance()
  {
    return INSTANCE;
  }

  /** The session manager itself, for the host's own parts (create, list and remove sessions). */
  public static BbSessionManagerServiceImpl getServiceImpl()
  {
    return INSTANCE;
  }
}
