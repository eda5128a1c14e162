// Stand-in for the host platform's named select query: runs SQL loaded by name, with ":name" parameters bound from setValue, rows unmarshalled through its maps.
package blackboard.persist.impl.external;

import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQL names its parameters ":name" (outside quoted strings; "::" is left alone). Each
 * parameter is bound from {@link #setValue}: a row id as its pk1, an unset id as NULL, another id
 * as its external string, an enum as its name, a Calendar or Date as a timestamp, a collection as
 * one parameter per element (for IN lists).
 * <p>
 * Rows: with one map added, each row gives that map's object; with several, a list with each map's
 * object in the order added (null where the map's key column is NULL); with none, the single
 * column's value, or an Object[] of the columns. Columns are found per map by table and name, so
 * "SELECT t.*, a.* ..." over tables that share column names works.
 */
public class ExternalSelectQuery extends SelectQuery
{
  private final String _name;
  private final String _sql;
  private final Map<String, Object> _values = new HashMap<>();
  private final List<DbObjectMap> _maps = new ArrayList<>();

  public ExternalSelectQuery(String name, String sql)
  {
    _name = name;
    _sql = sql;
  }

  public String getName()
  {
    return _name;
  }

  public String getSql()
  {
    return _sql;
  }

  public void setValue(String name, Object value)
  {
    _values.put(name, value);
  }

  public void addMap(DbObjectMap map)
  {
    _maps.add(map);
  }

  public List<DbObjectMap> getMaps()
  {
    return _maps;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    if (_maps.size() == 1)
    {
      return new DbBbObjectMapUnmarshaller(_maps.get(0), "");
    }
    if (_maps.size() > 1)
    {
      return new MapsUnmarshaller(_maps);
    }
    return new ColumnsUnmarshaller();
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    StringBuilder sql = new StringBuilder();
    List<Object> params = new ArrayList<>();
    parse(sql, params);
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    for (int i = 0; i < params.size(); i++)
    {
      bind(stmt, i + 1, params.get(i));
    }
    return stmt;
  }

  private void parse(StringBuilder out, List<Object> params) throws PersistenceException
  {
    String s = _sql;
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      if (c == '\'' || c == '"')
      {
        int end = s.indexOf(c, i + 1);
        end = end < 0 ? s.length() - 1 : end;
        out.append(s, i, end + 1);
        i = end + 1;
      }
      else if (c == '-' && i + 1 < s.length() && s.charAt(i + 1) == '-')
      {
        int end = s.indexOf('\n', i);
        end = end < 0 ? s.length() : end;
        i = end;
      }
      else if (c == ':' && i + 1 < s.length() && s.charAt(i + 1) == ':')
      {
        out.append("::");
        i += 2;
      }
      else if (c == ':' && i + 1 < s.length() && Character.isJavaIdentifierStart(s.charAt(i + 1)))
      {
        int end = i + 1;
        while (end < s.length() && Character.isJavaIdentifierPart(s.charAt(end)))
        {
          end++;
        }
        String name = s.substring(i + 1, end);
        if (!_values.containsKey(name))
        {
          throw new PersistenceException("No value for parameter :" + name + " of query " + _name);
        }
        Object v = _values.get(name);
        if (v instanceof Collection)
        {
          Collection<?> coll = (Collection<?>) v;
          if (coll.isEmpty())
          {
            out.append("NULL");
          }
          int k = 0;
          for (Object o : coll)
          {
            out.append(k++ == 0 ? "?" : ", ?");
            params.add(o);
          }
        }
        else
        {
          out.append('?');
          params.add(v);
        }
        i = end;
      }
      else
      {
        out.append(c);
        i++;
      }
    }
  }

  static void bind(PreparedStatement stmt, int pos, Object v) throws SQLException
  {
    if (v == null)
    {
      stmt.setNull(pos, Types.NULL);
    }
    else if (v instanceof Id)
    {
      Id id = (Id) v;
      if (!id.isSet())
      {
        stmt.setNull(pos, Types.BIGINT);
      }
      else if (id instanceof PkId)
      {
        stmt.setLong(pos, ((PkId) id).getPk1());
      }
      else
      {
        stmt.setString(pos, id.toExternalString());
      }
    }
    else if (v instanceof Enum)
    {
      stmt.setString(pos, ((Enum<?>) v).name());
    }
    else if (v instanceof Calendar)
    {
      stmt.setTimestamp(pos, new Timestamp(((Calendar) v).getTimeInMillis()));
    }
    else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp))
    {
      stmt.setTimestamp(pos, new Timestamp(((Date) v).getTime()));
    }
    else
    {
      stmt.setObject(pos, v);
    }
  }

  /** Each map's object of the row, in a list. */
  private static final class MapsUnmarshaller implements DbUnmarshaller
  {
    private final List<DbBbObjectMapUnmarshaller> _ums = new ArrayList<>();

    MapsUnmarshaller(List<DbObjectMap> maps)
    {
      for (DbObjectMap m : maps)
      {
        DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(m, "");
        um.setNullWithoutKey(true);
        _ums.add(um);
      }
    }

    public void init(Container container, ResultSet rst) throws SQLException, PersistenceException
    {
      for (DbBbObjectMapUnmarshaller um : _ums)
      {
        um.init(container, rst);
      }
    }

    public Object unmarshall() throws SQLException, PersistenceException
    {
      List<Object> row = new ArrayList<>();
      for (DbBbObjectMapUnmarshaller um : _ums)
      {
        row.add(um.unmarshall());
      }
      return row;
    }
  }

  /** The single column's value, or all columns as an array. */
  private static final class ColumnsUnmarshaller implements DbUnmarshaller
  {
    private ResultSet _rst;
    private int _count;

    public void init(Container container, ResultSet rst) throws SQLException
    {
      _rst = rst;
      ResultSetMetaData md = rst.getMetaData();
      _count = md.getColumnCount();
    }

    public Object unmarshall() throws SQLException
    {
      if (_count == 1)
      {
        return _rst.getObject(1);
      }
      Object[] row = new Object[_count];
      for (int i = 0; i < _count; i++)
      {
        row[i] = _rst.getObject(i + 1);
      }
      return row;
    }
  }
}
