package blackboard.cms.portfolio;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the portfolio passes, by id.
 */
public class PortfolioPassManager
{
  private static final Map<Id, PortfolioPass> PASSES = new ConcurrentHashMap<Id, PortfolioPass>();

  private PortfolioPassManager()
  {
  }

  /**
   * @return the pass with the given id, or null if there is none.
   */
  public static PortfolioPass loadById(Id passId) throws PersistenceException
  {
    return passId == null ? null : PASSES.get(passId);
  }

  /**
   * Stores the pass under its id.
   */
  public static void save(PortfolioPass pass) throws PersistenceException
  {
    PASSES.put(pass.getId(), pass);
  }
}
