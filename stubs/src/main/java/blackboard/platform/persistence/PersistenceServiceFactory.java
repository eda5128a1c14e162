// Stand-in for the host platform's persistence service factory: hands out the one persistence service.
package blackboard.platform.persistence;

public final class PersistenceServiceFactory
{
  private static final PersistenceService INSTANCE = new PersistenceService();

  private PersistenceServiceFactory()
  {
  }

  public static PersistenceService getInstance()
  {
    return INSTANCE;
  }
}
