// Stand-in for the host platform's locale manager factory: hands out the one locale manager.
package blackboard.platform.intl;

public final class LocaleManagerFactory
{
  private static final LocaleManager INSTANCE = new LocaleManager();

  private LocaleManagerFactory()
  {
  }

  public static LocaleManager getInstance()
  {
    return INSTANCE;
  }
}
