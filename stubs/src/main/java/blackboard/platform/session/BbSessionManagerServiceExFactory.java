// Stand-in for the host platform's extended session manager factory: hands out the same in-memory session manager.
package blackboard.platform.session;

public final class BbSessionManagerServiceExFactory
{
  private BbSessionManagerServiceExFactory()
  {
  }

  public static BbSessionManagerServiceEx getInstance()
  {
    return BbSessionManagerServiceFactory.getServiceImpl();
  }
}
