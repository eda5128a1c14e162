package blackboard.cms.util;

import blackboard.db.ConnectionManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database helpers for the component's own tables, driven by the object maps of its data objects.
 */
public final class CMSDatabaseUtil
{
  private CMSDatabaseUtil()
  {
  }

  /**
   * Inserts the object when its primary key is not set yet, else updates its row. After an insert
   * the generated key is set on the object as an Id of the map's data type.
   *
   * @param map the object map naming the table and the mapped properties
   * @param obj the object
   * @param con connection to use, so the write joins the caller's transaction; null to use (and
   *          release) a connection of the default database
   */
  public static void doPersist(DbObjectMap map, Object obj, Connection con) throws PersistenceException
  {
    Mapping pkMapping = map.getPrimaryKeyMapping();
    List<Mapping> dataMappings = new ArrayList<Mapping>();
    for (Mapping m : map.getMappingList())
    {
      if (!m.isPrimaryKey())
      {
        dataMappings.add(m);
      }
    }
    if (pkMapping == null)
    {
      throw new PersistenceException("No primary key mapping for table " + map.getTableName()); //$NON-NLS-1$
    }

    boolean ownConnection = (con == null);
    Connection c = con;
    try
    {
      if (ownConnection)
      {
        c = ConnectionManager.getDefaultInstance().getConnection();
      }
      Object key = pkMapping.getValue(obj);
      if (key instanceof Id && ((Id)key).isSet())
      {
        update(map, pkMapping, dataMappings, obj, c);
      }
      else
      {
        insert(map, pkMapping, dataMappings, obj, c);
      }
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Persist to " + map.getTableName() + " failed", e); //$NON-NLS-1$
    }
    finally
    {
      if (ownConnection && c != null)
      {
        ConnectionManager.getDefaultInstance().releaseConnection(c);
      }
    }
  }

  private static void insert(DbObjectMap map, Mapping pkMapping, List<Mapping> dataMappings, Object obj, Connection c)
    throws SQLException, PersistenceException
  {
    List<Mapping> used = new ArrayList<Mapping>();
    StringBuilder cols = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (Mapping m : dataMappings)
    {
      if (!isInput(m.getInsertUse()))
      {
        continue;
      }
      used.add(m);
      for (String col : m.getColumns())
      {
        if (cols.length() > 0)
        {
          cols.append(", "); //$NON-NLS-1$
          marks.append(", "); //$NON-NLS-1$
        }
        cols.append(col);
        marks.append('?');
      }
    }
    String sql = "INSERT INTO " + map.getTableName() + " (" + cols + ") VALUES (" + marks + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    try (PreparedStatement stmt = c.prepareStatement(sql, new String[] { pkMapping.getColumnName() }))
    {
      bind(used, obj, stmt, 1);
      stmt.executeUpdate();
      try (ResultSet keys = stmt.getGeneratedKeys())
      {
        if (keys.next())
        {
          pkMapping.setValue(obj, Id.generateId(map.getDataType(), keys.getLong(1)));
        }
      }
    }
  }

  private static void update(DbObjectMap map, Mapping pkMapping, List<Mapping> dataMappings, Object obj, Connection c)
    throws SQLException, PersistenceException
  {
    List<Mapping> used = new ArrayList<Mapping>();
    StringBuilder sets = new StringBuilder();
    for (Mapping m : dataMappings)
    {
      if (!isInput(m.getUpdateUse()))
      {
        continue;
      }
      used.add(m);
      for (String col : m.getColumns())
      {
        if (sets.length() > 0)
        {
          sets.append(", "); //$NON-NLS-1$
        }
        sets.append(col).append(" = ?"); //$NON-NLS-1$
      }
    }
    if (used.isEmpty())
    {
      return;
    }
    StringBuilder where = new StringBuilder();
    for (String col : pkMapping.getColumns())
    {
      if (where.length() > 0)
      {
        where.append(" AND "); //$NON-NLS-1$
      }
      where.append(col).append(" = ?"); //$NON-NLS-1$
    }
    String sql = "UPDATE " + map.getTableName() + " SET " + sets + " WHERE " + where; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    try (PreparedStatement stmt = c.prepareStatement(sql))
    {
      int pos = bind(used, obj, stmt, 1);
      pkMapping.marshall(DatabaseContainer.getDefaultInstance(), stmt, pos, pkMapping.getValue(obj));
      stmt.executeUpdate();
    }
  }

  private static int bind(List<Mapping> mappings, Object obj, PreparedStatement stmt, int startPos)
    throws SQLException, PersistenceException
  {
    int pos = startPos;
    for (Mapping m : mappings)
    {
      pos += m.marshall(DatabaseContainer.getDefaultInstance(), stmt, pos, m.getValue(obj));
    }
    return pos;
  }

  private static boolean isInput(Mapping.Use use)
  {
    return use == Mapping.Use.INPUT || use == Mapping.Use.INPUT_OUTPUT;
  }
}
