// Stand-in for the host platform's persistence service: hands out the database persistence manager.
package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;

public class PersistenceService
{
  private final BbPersistenceManager _dbPersistenceManager = new BbPersistenceManager();

  PersistenceService()
  {
  }

  public BbPersistenceManager getDbPersistenceManager()
  {
    return _dbPersistenceManager;
  }
}
