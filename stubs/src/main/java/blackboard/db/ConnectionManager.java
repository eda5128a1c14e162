// Stand-in for the host platform's connection manager: hands out connections to the one H2 database and keeps each thread's open transaction.
package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Outside a transaction each {@link #getConnection()} opens a new auto-commit connection that
 * {@link #releaseConnection(Connection)} closes. Inside {@link #performTransaction(DatabaseTransaction)}
 * the thread's transaction connection is handed out instead, and releasing it leaves it open.
 */
public class ConnectionManager
{
  private static final ConnectionManager DEFAULT = new ConnectionManager();

  private final ThreadLocal<Connection> _txConnection = new ThreadLocal<>();

  protected ConnectionManager()
  {
  }

  public static ConnectionManager getDefaultInstance()
  {
    return DEFAULT;
  }

  public Connection getConnection() throws ConnectionNotAvailableException
  {
    Connection tx = _txConnection.get();
    if (tx != null)
    {
      return tx;
    }
    try
    {
      return StandInDatabase.getConnection();
    }
    catch (SQLException e)
    {
      throw new ConnectionNotAvailableException("Could not open a database connection", e);
    }
  }

  /** Closes the connection unless it is the thread's transaction connection. */
  public void releaseConnection(Connection con)
  {
    if (con == null || con == _txConnection.get())
    {
      return;
    }
    try
    {
      con.close();
    }
    catch (SQLException e)
    {
      // nothing to do
    }
  }

  /**
   * With a null argument: whether the thread is in a transaction. With a connection: whether it is
   * the thread's transaction connection.
   */
  public boolean isInTransaction(Connection con)
  {
    Connection tx = _txConnection.get();
    return con == null ? tx != null : tx == con;
  }

  /** The thread's transaction connection, or null outside a transaction. */
  public Connection getTransactionConnection()
  {
    return _txConnection.get();
  }

  /**
   * Runs the transaction on one connection, committing when it returns and rolling back when it
   * throws. A transaction started inside another joins the outer one.
   */
  public void performTransaction(DatabaseTransaction tx) throws PersistenceException, ValidationException
  {
    Connection outer = _txConnection.get();
    if (outer != null)
    {
      tx.run(outer);
      return;
    }
    Connection con;
    try
    {
      con = StandInDatabase.getConnection();
      con.setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Could not start transaction " + tx.getName(), e);
    }
    _txConnection.set(con);
    boolean done = false;
    try
    {
      tx.run(con);
      con.commit();
      done = true;
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Could not commit transaction " + tx.getName(), e);
    }
    finally
    {
      _txConnection.remove();
      try
      {
        if (!done)
        {
          con.rollback();
        }
        con.close();
      }
      catch (SQLException e)
      {
        // nothing to do
      }
    }
  }
}
