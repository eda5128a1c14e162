// Stand-in for the host platform's cloud manager: whether the host runs as a production cloud site (system property bb.cloud.production, false by default).
package blackboard.platform.cloud;

public class CloudManager
{
  public static final String PRODUCTION_PROPERTY = "bb.cloud.production";

  public static final class Factory
  {
    private static final CloudManager INSTANCE = new CloudManager();

    private Factory()
    {
    }

    public static CloudManager getInstance()
    {
      return INSTANCE;
    }
  }

  public boolean isProductionMode()
  {
    return Boolean.getBoolean(PRODUCTION_PROPERTY);
  }
}
