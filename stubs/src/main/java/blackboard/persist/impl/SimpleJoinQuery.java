// Stand-in for the host platform's join select: the objects of one object map's table under a table alias, filtered by its criteria.
package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Selects the map's table as "alias" ("o" by default); conditions come from {@link #getCriteria()}.
 * Each row gives one object of the map.
 */
public class SimpleJoinQuery extends SimpleSelectQuery
{
  public SimpleJoinQuery(DbObjectMap map, String alias)
  {
    super(map, alias == null || alias.isEmpty() ? "o" : alias);
  }
}
