// Stand-in for the host platform's virtual installation manager factory: hands out the one manager.
package blackboard.platform.vxi.service;

public final class VirtualInstallationManagerFactory
{
  private static final VirtualInstallationManager INSTANCE = new VirtualInstallationManager();

  private VirtualInstallationManagerFactory()
  {
  }

  public static VirtualInstallationManager getInstance()
  {
    return INSTANCE;
  }
}
