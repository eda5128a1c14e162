// Stand-in for the host platform's query: SQL run over JDBC on a connection of the one H2 database, joining the thread's transaction.
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class Query
{
  protected BbDatabase _bbDatabase = BbDatabase.getDefaultInstance();
  protected Container _container = null;

  public void init(BbDatabase bbDatabase, Container container)
  {
    _bbDatabase = bbDatabase == null ? BbDatabase.getDefaultInstance() : bbDatabase;
    _container = container;
  }

  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }

  public Container getContainer()
  {
    if (_container == null)
    {
      _container = DatabaseContainer.getDefaultInstance();
    }
    return _container;
  }

  /** Runs the query on the given connection. */
  public abstract void executeQuery(Connection con) throws SQLException, PersistenceException;

  /** Runs the query on a connection of its own (the thread's transaction connection inside a transaction). */
  public void run() throws PersistenceException
  {
    run(null);
  }

  /** Runs the query on the connection; with null, as {@link #run()}. */
  public void run(Connection con) throws PersistenceException
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    Connection use = con;
    try
    {
      if (use == null)
      {
        use = cm.getConnection();
      }
      executeQuery(use);
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Query failed: " + e.getMessage(), e);
    }
    finally
    {
      if (con == null && use != null)
      {
        cm.releaseConnection(use);
      }
    }
  }
}
