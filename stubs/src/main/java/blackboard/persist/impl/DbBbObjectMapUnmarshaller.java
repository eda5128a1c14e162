// Stand-in for the host platform's map unmarshaller: builds one object of an object map from each row.
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbBbObjectMapUnmarshaller implements DbUnmarshaller
{
  protected final DbObjectMap _map;
  protected final String _alias;
  protected Container _container;
  protected ResultSet _rst;
  private boolean _nullWithoutKey = false;

  public DbBbObjectMapUnmarshaller(DbObjectMap map, String tableAlias)
  {
    _map = map;
    _alias = tableAlias == null ? "" : tableAlias;
  }

  public DbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    this(map, "");
  }

  /** When set, a row whose primary key column is NULL (an outer join's missing side) gives null. */
  public void setNullWithoutKey(boolean b)
  {
    _nullWithoutKey = b;
  }

  public void init(Container container, ResultSet rst) throws SQLException, PersistenceException
  {
    _container = container;
    _rst = TableColumnResultSet.wrap(rst, _map.getTableName());
  }

  public Object unmarshall() throws SQLException, PersistenceException
  {
    if (_nullWithoutKey)
    {
      Mapping key = _map.getPrimaryKeyMapping();
      if (key != null)
      {
        _rst.getObject(key.getFullColumnName(_alias));
        if (_rst.wasNull())
        {
          return null;
        }
      }
    }
    Object obj = _map.newObjectInstance(_rst, _alias);
    for (Mapping m : _map.getMappingList())
    {
      if (!hasColumn(m))
      {
        continue;
      }
      m.setValue(obj, m.unmarshall(_container, _rst, _alias));
    }
    return obj;
  }

  /** Whether the row has the mapping's column; a query may select only some of them. */
  private boolean hasColumn(Mapping m)
  {
    try
    {
      _rst.findColumn(m.getFullColumnName(_alias));
      return true;
    }
    catch (SQLException e)
    {
      return false;
    }
  }
}
