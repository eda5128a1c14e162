// Stand-in for the host platform's domain manager factory: hands out the one domain manager.
package blackboard.platform.security;

public final class DomainManagerFactory
{
  private static final DomainManager INSTANCE = new DomainManager();

  private DomainManagerFactory()
  {
  }

  public static DomainManager getInstance()
  {
    return INSTANCE;
  }
}
