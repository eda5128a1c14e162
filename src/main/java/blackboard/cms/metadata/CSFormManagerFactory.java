package blackboard.cms.metadata;

/**
 * Hands out the one metadata form manager.
 */
public class CSFormManagerFactory
{
  private static final CSFormManager INSTANCE = new CSFormManagerImpl();

  private CSFormManagerFactory()
  {
  }

  public static CSFormManager getInstance()
  {
    return INSTANCE;
  }
}
