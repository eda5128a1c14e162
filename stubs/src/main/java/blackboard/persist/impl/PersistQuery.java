// Stand-in for the host platform's persist query: inserts an object of an object map (taking the generated key as its id) or updates it by its id.
package blackboard.persist.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An object whose primary key property is unset is inserted: the key column is left to the
 * database (an identity column) and the generated key becomes the object's id. An object with a
 * set id is updated; where no row has that id, it is inserted with it.
 */
public class PersistQuery extends Query
{
  private final DbObjectMap _map;
  private final Object _obj;

  public PersistQuery(DbObjectMap map, Object obj)
  {
    _map = map;
    _obj = obj;
  }

  @Override
  public void executeQuery(Connection con) throws SQLException, PersistenceException
  {
    Mapping key = _map.getPrimaryKeyMapping();
    Object id = key == null ? null : key.getValue(_obj);
    boolean set = id instanceof Id ? ((Id) id).isSet() : id != null;
    if (key != null && set && update(con, key, id) > 0)
    {
      return;
    }
    insert(con, key, set ? id : null);
  }

  private int update(Connection con, Mapping key, Object id) throws SQLException, PersistenceException
  {
    List<Mapping> cols = new ArrayList<>();
    StringBuilder sql = new StringBuilder("UPDATE ").append(_map.getTableName()).append(" SET ");
    for (Mapping m : _map.getMappingList())
    {
      if (m.isPrimaryKey() || !writes(m.getUpdateUse()))
      {
        continue;
      }
      for (String c : m.getColumns())
      {
        sql.append(cols.isEmpty() && c.equals(m.getColumns()[0]) ? "" : ", ").append(c).append(" = ?");
      }
      cols.add(m);
    }
    if (cols.isEmpty())
    {
      return 1;
    }
    sql.append(" WHERE ").append(key.getColumnName()).append(" = ?");
    try (PreparedStatement stmt = con.prepareStatement(sql.toString()))
    {
      int pos = 1;
      for (Mapping m : cols)
      {
        pos += m.marshall(getContainer(), stmt, pos, m.getValue(_obj));
      }
      key.marshall(getContainer(), stmt, pos, id);
      return stmt.executeUpdate();
    }
  }

  private void insert(Connection con, Mapping key, Object id) throws SQLException, PersistenceException
  {
    List<Mapping> cols = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (Mapping m : _map.getMappingList())
    {
      boolean isKey = m == key;
      if (isKey ? id == null : !writes(m.getInsertUse()))
      {
        continue;
      }
      cols.add(m);
      for (String c : m.getColumns())
      {
        names.add(c);
      }
    }
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(_map.getTableName()).append(" (")
        .append(String.join(", ", names)).append(") VALUES (");
    for (int i = 0; i < names.size(); i++)
    {
      sql.append(i == 0 ? "?" : ", ?");
    }
    sql.append(')');
    boolean generate = key != null && id == null;
    try (PreparedStatement stmt = generate ? con.prepareStatement(sql.toString(), new String[] { key.getColumnName() })
                                           : con.prepareStatement(sql.toString()))
    {
      int pos = 1;
      for (Mapping m : cols)
      {
        pos += m.marshall(getContainer(), stmt, pos, m == key ? id : m.getValue(_obj));
      }
      stmt.executeUpdate();
      if (generate)
      {
        try (ResultSet keys = stmt.getGeneratedKeys())
        {
          if (!keys.next())
          {
            throw new PersistenceException("No key generated for " + _map.getTableName());
          }
          long pk1 = keys.getLong(1);
          DataType dt = key instanceof IdMapping ? ((IdMapping) key).getDataType() : _map.getDataType();
          key.setValue(_obj, Id.generateId(dt, pk1));
        }
      }
    }
  }

  private static boolean writes(Mapping.Use use)
  {
    return use == Mapping.Use.INPUT || use == Mapping.Use.INPUT_OUTPUT;
  }
}
