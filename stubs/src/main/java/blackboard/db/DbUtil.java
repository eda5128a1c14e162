// Stand-in for the host platform's JDBC helpers: binding and reading values, closing, savepoints, on the one H2 database.
package blackboard.db;

import blackboard.persist.PersistenceException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.concurrent.Callable;

public final class DbUtil
{
  private DbUtil()
  {
  }

  public static void setString(PreparedStatement stmt, int pos, String value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(pos, Types.VARCHAR);
    }
    else
    {
      stmt.setString(pos, value);
    }
  }

  public static void setNString(BbDatabase db, PreparedStatement stmt, int pos, String value) throws SQLException
  {
    setString(stmt, pos, value);
  }

  public static void setClob(BbDatabase db, PreparedStatement stmt, int pos, String value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(pos, Types.CLOB);
    }
    else
    {
      stmt.setString(pos, value);
    }
  }

  public static void setNClob(BbDatabase db, PreparedStatement stmt, int pos, String value) throws SQLException
  {
    setClob(db, stmt, pos, value);
  }

  /** Sets a column of an updatable result set. */
  public static void setClob(ResultSet rst, int pos, String value) throws SQLException
  {
    rst.updateString(pos, value);
  }

  public static void setCalendar(PreparedStatement stmt, int pos, Calendar value) throws SQLException
  {
    if (value == null)
    {
      stmt.setNull(pos, Types.TIMESTAMP);
    }
    else
    {
      stmt.setTimestamp(pos, new Timestamp(value.getTimeInMillis()));
    }
  }

  public static Calendar getCalendar(ResultSet rst, String column) throws SQLException
  {
    Timestamp ts = rst.getTimestamp(column);
    if (ts == null)
    {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ts.getTime());
    return cal;
  }

  public static String getString(ResultSet rst, String column) throws SQLException
  {
    return rst.getString(column);
  }

  /** The column's value, or the default where the column is NULL. */
  public static String getString(ResultSet rst, String column, String defaultValue) throws SQLException
  {
    String s = rst.getString(column);
    return s == null ? defaultValue : s;
  }

  /** The clob column's text, or the default where the column is NULL. */
  public static String getClob(BbDatabase db, ResultSet rst, String column, String defaultValue) throws SQLException
  {
    Clob clob = rst.getClob(column);
    if (clob == null)
    {
      return defaultValue;
    }
    try (Reader r = clob.getCharacterStream())
    {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int n;
      while ((n = r.read(buf)) > 0)
      {
        sb.append(buf, 0, n);
      }
      return sb.toString();
    }
    catch (IOException e)
    {
      throw new SQLException("Could not read clob column " + column, e);
    }
  }

  public static void close(ResultSet rst)
  {
    if (rst != null)
    {
      try
      {
        rst.close();
      }
      catch (SQLException e)
      {
        // nothing to do
      }
    }
  }

  public static void close(Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        // nothing to do
      }
    }
  }


  /**
   * Runs the call. Inside a transaction it runs after a savepoint, and a failure rolls back to that
   * savepoint only, leaving the rest of the transaction alone. The failure is then thrown on.
   */
  public static <T> T callWithSavepointRollback(Callable<T> call) throws PersistenceException
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    Connection con = cm.getTransactionConnection();
    Savepoint sp = null;
    try
    {
      if (con != null)
      {
        sp = con.setSavepoint();
      }
      T result = call.call();
      if (sp != null)
      {
        con.releaseSavepoint(sp);
      }
      return result;
    }
    catch (Exception e)
    {
      if (sp != null)
      {
        try
        {
          con.rollback(sp);
        }
        catch (SQLException se)
        {
          e.addSuppressed(se);
        }
      }
      if (e instanceof PersistenceException)
      {
        throw (PersistenceException) e;
      }
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      throw new PersistenceException(e);
    }
  }
}
