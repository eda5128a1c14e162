/*
 * Holds one statistics manager, created when the class loads and returned by getInstance. Its save
 * puts the user's id on the record, then writes the record with the annotation map of the record's
 * runtime class.
 */
package blackboard.cms.statistics.service;

import blackboard.cms.statistics.StatisticsEntry;
import blackboard.cms.util.CMSDatabaseUtil;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * Hands out the one statistics manager.
 */
public final class CMSStatisticsFactory
{
  private static final CMSStatisticsManager INSTANCE = new CMSStatisticsManagerImpl();

  private CMSStatisticsFactory()
  {
  }

  public static CMSStatisticsManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Records are written through the annotation mapping of their concrete class.
   */
  static class CMSStatisticsManagerImpl implements CMSStatisticsManager
  {
    @Override
    public void save(StatisticsEntry entry, User user) throws PersistenceException
    {
      if (entry == null)
      {
        throw new IllegalArgumentException("No statistics entry"); //$NON-NLS-1$
      }
      // With no user, the record keeps whatever user id it already had.
      if (user != null)
      {
        entry.setUsersPk1(user.getId());
      }
      // A null connection makes doPersist take and release a connection of its own; a record whose
      // key is not yet set is inserted.
      CMSDatabaseUtil.doPersist(AnnotationMappingFactory.getMap(entry.getClass()), entry, null);
    }
  }
}
