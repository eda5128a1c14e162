package blackboard.cms.metadata;

/**
 * Hands out the one metadata manager.
 */
public class MetadataManagerFactory
{
  private static final MetadataManager INSTANCE = new MetadataManagerImpl();

  private MetadataManagerFactory()
  {
  }

  public static MetadataManager getInstance()
  {
    return INSTANCE;
  }
}
