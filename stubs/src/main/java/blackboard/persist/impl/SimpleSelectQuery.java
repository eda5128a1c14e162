// Stand-in for the host platform's simple select: the rows of one object map's table that match its conditions, as objects.
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SimpleSelectQuery extends SelectQuery
{
  protected final DbObjectMap _map;
  protected final String _alias;
  protected final Criteria _criteria;
  private final List<String> _orderBy = new ArrayList<>();

  public SimpleSelectQuery(DbObjectMap map)
  {
    this(map, "");
  }

  public SimpleSelectQuery(DbObjectMap map, String alias)
  {
    _map = map;
    _alias = alias == null ? "" : alias;
    _criteria = new Criteria(map, _alias);
    setSingleObject(true);
  }

  public DbObjectMap getMap()
  {
    return _map;
  }

  public Criteria getCriteria()
  {
    return _criteria;
  }

  /** Adds the condition "property = value" (IS NULL for a null value). */
  public void addWhere(String name, Object value)
  {
    _criteria.add(_criteria.equal(name, value));
  }

  public void addOrderBy(String name, boolean ascending)
  {
    Mapping m = _map.getMapping(name);
    if (m == null)
    {
      throw new IllegalArgumentException("No property " + name + " in the map of table " + _map.getTableName());
    }
    for (String col : m.getColumns())
    {
      _orderBy.add((_alias.isEmpty() ? "" : _alias + ".") + col + (ascending ? " ASC" : " DESC"));
    }
  }

  public void addOrderBy(String name)
  {
    addOrderBy(name, true);
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(_map, _alias);
  }

  protected String getFromSql()
  {
    return " FROM " + _map.getTableName() + (_alias.isEmpty() ? "" : " " + _alias);
  }

  protected String getSelectListSql()
  {
    return _map.getSelectColumnListSql(_alias);
  }

  protected String getOrderBySql()
  {
    return _orderBy.isEmpty() ? "" : " ORDER BY " + String.join(", ", _orderBy);
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    List<Criterion.Binding> bindings = new ArrayList<>();
    String sql = "SELECT " + getSelectListSql() + getFromSql() + _criteria.toWhereSql(bindings) + getOrderBySql();
    PreparedStatement stmt = con.prepareStatement(sql);
    Criteria.bind(getContainer(), stmt, bindings);
    return stmt;
  }
}
