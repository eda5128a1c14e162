// Stand-in for the host platform's localization helper: one message of a bundle in the current locale.
package blackboard.platform.intl;

public final class LocalizationUtil
{
  private LocalizationUtil()
  {
  }

  public static String getBundleString(String bundleName, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundleName).getString(key);
  }

  public static String getBundleString(String bundleName, String key, Object... args)
  {
    return BundleManagerFactory.getInstance().getBundle(bundleName).getString(key, args);
  }
}
