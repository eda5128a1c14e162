// Stand-in for the host platform's copy-name generator: the first "<name>(Copy)", "<name>(Copy 2)", ... that no row of the table has in the column.
package blackboard.persist.util;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

public class CopyStringGenerator
{
  private static final int MAX_TRIES = 1000;

  private final DbObjectMap _map;
  private final String _property;
  private final String _base;

  public CopyStringGenerator(DbObjectMap map, String property, String base)
  {
    _map = map;
    _property = property;
    _base = base == null ? "" : base;
  }

  public String getNextValue() throws PersistenceException
  {
    if (_map.getMapping(_property) == null)
    {
      throw new PersistenceException("No property " + _property + " in the map of " + _map.getTableName());
    }
    for (int i = 1; i <= MAX_TRIES; i++)
    {
      String candidate = _base + (i == 1 ? "(Copy)" : "(Copy " + i + ")");
      SimpleSelectQuery q = new SimpleSelectQuery(_map);
      q.addWhere(_property, candidate);
      q.run();
      if (q.getResult() == null)
      {
        return candidate;
      }
    }
    throw new PersistenceException("No free copy name for " + _base);
  }
}
