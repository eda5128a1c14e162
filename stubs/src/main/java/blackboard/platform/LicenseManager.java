// Stand-in for the host platform's licence manager: always refuses; nothing turns that around.
package blackboard.platform;

import blackboard.platform.config.ConfigurationServiceFactory;

public final class LicenseManager
{
  public static final String CLIENT_ID_PROPERTY = "bbconfig.license.client.id";

  LicenseManager()
  {
  }

  /** No component is licensed in the stand-in. */
  public boolean isLicensed(LicenseComponent component)
  {
    return false;
  }

  /** The client id the configuration names (empty when none is set). */
  public String getClientId()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(CLIENT_ID_PROPERTY, "");
  }
}
