// Stand-in for the host platform's query criteria: the AND-ed conditions of a query, naming properties of its object map.
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Property names are those of the query's map ("name" or "alias.name"). Conditions added with
 * {@link #add(Criterion)} are joined with AND.
 */
public class Criteria
{
  private final DbObjectMap _map;
  private final String _mainAlias;
  private final List<Criterion> _criteria = new ArrayList<>();

  public Criteria(DbObjectMap map, String alias)
  {
    _map = map;
    _mainAlias = alias == null ? "" : alias;
  }

  public void add(Criterion c)
  {
    _criteria.add(c);
  }

  public boolean isEmpty()
  {
    return _criteria.isEmpty();
  }

  private Column column(String name)
  {
    String alias = _mainAlias;
    String prop = name;
    int dot = name.indexOf('.');
    if (dot > 0 && name.substring(0, dot).equals(_mainAlias))
    {
      prop = name.substring(dot + 1);
    }
    DbObjectMap map = _map;
    Mapping m = map.getMapping(prop);
    if (m == null)
    {
      throw new IllegalArgumentException("No property " + prop + " in the map of table " + map.getTableName());
    }
    return new Column(m, alias);
  }

  private static final class Column
  {
    final Mapping _m;
    final String _alias;

    Column(Mapping m, String alias)
    {
      _m = m;
      _alias = alias;
    }

    String sql()
    {
      return _m.getFullColumnName(_alias);
    }
  }

  /** "property = value"; IS NULL for a null value. */
  public Criterion equal(String name, Object value)
  {
    Column c = column(name);
    return (sql, bindings) -> {
      if (value == null)
      {
        sql.append(c.sql()).append(" IS NULL");
        return;
      }
      sql.append(c.sql()).append(" = ?");
      bindings.add(new Criterion.Binding(c._m, value));
    };
  }

  /** " WHERE ..." of all conditions, or "" for none. */
  String toWhereSql(List<Criterion.Binding> bindings)
  {
    if (_criteria.isEmpty())
    {
      return "";
    }
    StringBuilder sql = new StringBuilder(" WHERE ");
    for (int i = 0; i < _criteria.size(); i++)
    {
      if (i > 0)
      {
        sql.append(" AND ");
      }
      sql.append('(');
      _criteria.get(i).appendSql(sql, bindings);
      sql.append(')');
    }
    return sql.toString();
  }

  static void bind(Container container, PreparedStatement stmt, List<Criterion.Binding> bindings)
      throws SQLException, PersistenceException
  {
    int pos = 1;
    for (Criterion.Binding b : bindings)
    {
      pos += b.bind(container, stmt, pos);
    }
  }
}
