// Stand-in for the host platform's locale manager: the locale of the current thread, the JVM default unless one is set.
package blackboard.platform.intl;

import java.util.Locale;

public class LocaleManager
{
  private final ThreadLocal<BbLocale> _locale = new ThreadLocal<BbLocale>();
  private final BbLocale _default = new BbLocale(Locale.getDefault());

  LocaleManager()
  {
  }

  public BbLocale getLocale()
  {
    BbLocale locale = _locale.get();
    return locale == null ? _default : locale;
  }

  public void setLocale(BbLocale locale)
  {
    if (locale == null)
    {
      _locale.remove();
    }
    else
    {
      _locale.set(locale);
    }
  }
}
