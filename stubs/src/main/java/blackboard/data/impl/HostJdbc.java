// Stand-in for the host platform's row access of its loaders and persisters: parameterised SQL on the stand-in H2 database.
package blackboard.data.impl;

import blackboard.db.StandInDatabase;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class HostJdbc
{
  /** Turns one row into an object. */
  public interface RowMapper<T>
  {
    T map(ResultSet rs) throws SQLException, PersistenceException;
  }

  private HostJdbc()
  {
  }

  public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws PersistenceException
  {
    try (Connection con = StandInDatabase.getConnection(); PreparedStatement ps = con.prepareStatement(sql))
    {
      bind(ps, params);
      List<T> result = new ArrayList<T>();
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          result.add(mapper.map(rs));
        }
      }
      return result;
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Query failed: " + sql, e);
    }
  }

  public static <T> T queryOne(String sql, RowMapper<T> mapper, String what, Object... params) throws PersistenceException
  {
    List<T> list = query(sql, mapper, params);
    if (list.isEmpty())
    {
      throw new KeyNotFoundException(what + " not found");
    }
    return list.get(0);
  }

  /** Runs an update; returns the generated key of an insert, or the row count otherwise. */
  public static long update(String sql, boolean returnKey, Object... params) throws PersistenceException
  {
    try (Connection con = StandInDatabase.getConnection();
         PreparedStatement ps = returnKey ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql))
    {
      bind(ps, params);
      int count = ps.executeUpdate();
      if (returnKey)
      {
        try (ResultSet keys = ps.getGeneratedKeys())
        {
          if (keys.next())
          {
            return keys.getLong(1);
          }
        }
      }
      return count;
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Update failed: " + sql, e);
    }
  }

  private static void bind(PreparedStatement ps, Object[] params) throws SQLException
  {
    for (int i = 0; i < params.length; i++)
    {
      Object p = params[i];
      if (p instanceof Calendar)
      {
        p = new Timestamp(((Calendar) p).getTimeInMillis());
      }
      else if (p instanceof Boolean)
      {
        p = ((Boolean) p) ? "Y" : "N";
      }
      else if (p instanceof Enum)
      {
        p = ((Enum<?>) p).name();
      }
      ps.setObject(i + 1, p);
    }
  }

  public static Calendar toCalendar(Timestamp ts)
  {
    if (ts == null)
    {
      return null;
    }
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ts.getTime());
    return c;
  }

  public static boolean toBoolean(String ind)
  {
    return "Y".equalsIgnoreCase(ind);
  }
}
