// Stand-in for the host platform's configuration service factory: hands out the one configuration of the home folder.
package blackboard.platform.config;

public final class ConfigurationServiceFactory
{
  private static ConfigurationService _instance;

  private ConfigurationServiceFactory()
  {
  }

  public static synchronized ConfigurationService getInstance()
  {
    if (_instance == null)
    {
      _instance = new ConfigurationService(ConfigurationService.defaultHome());
    }
    return _instance;
  }
}
