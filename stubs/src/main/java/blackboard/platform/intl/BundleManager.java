// Stand-in for the host platform's bundle manager: hands out bundles by name for the current locale, cached.
package blackboard.platform.intl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BundleManager
{
  private final Map<String, BbResourceBundle> _bundles = new ConcurrentHashMap<String, BbResourceBundle>();

  BundleManager()
  {
  }

  public BbResourceBundle getBundle(String name)
  {
    return getBundle(name, LocaleManagerFactory.getInstance().getLocale());
  }

  public BbResourceBundle getBundle(String name, BbLocale locale)
  {
    return _bundles.computeIfAbsent(name + "|" + locale.getLocale(), k -> new BbResourceBundle(name, locale));
  }
}
