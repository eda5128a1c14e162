// Stand-in for the host platform's licence manager factory: hands out the one refusing licence manager.
package blackboard.platform;

public final class LicenseManagerFactory
{
  private static final LicenseManager INSTANCE = new LicenseManager();

  private LicenseManagerFactory()
  {
  }

  public static LicenseManager getInstance()
  {
    return INSTANCE;
  }
}
