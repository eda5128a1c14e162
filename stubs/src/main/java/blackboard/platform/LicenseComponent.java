// Stand-in for the host platform's licensed components: every component answers unavailable, as the licence manager refuses.
package blackboard.platform;

public enum LicenseComponent
{
  ENTERPRISE_CONTENT_SYSTEM;

  public boolean isAvailable()
  {
    return LicenseManagerFactory.getInstance().isLicensed(this);
  }
}
