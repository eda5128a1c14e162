package blackboard.cms.statistics.service;

import blackboard.cms.statistics.StatisticsEntry;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;

/**
 * Stores content system usage statistics.
 */
public interface CMSStatisticsManager
{
  /**
   * Saves one statistics record on behalf of the given user.
   *
   * @param entry the record; its concrete class names the table through its mapping
   * @param user the user the record is counted for
   */
  void save(StatisticsEntry entry, User user) throws PersistenceException;
}
