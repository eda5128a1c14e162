// Stand-in for the host platform's bundle shortcut: one message from a named bundle.
package blackboard.util;

import blackboard.platform.intl.BundleManagerFactory;

public class BundleUtil
{
  public static String getMessage(String bundleName, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundleName).getString(key);
  }

  public static String getMessage(String bundleName, String key, String... args)
  {
    return BundleManagerFactory.getInstance().getBundle(bundleName).getString(key, args);
  }
}
