// Stand-in for the storage server's JDBC connection pool: hands out connections to the stand-ins' one H2 database
// (system property bb.db.url) for the base store and for each document store, and counts them.
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class JDBCConnectionPool
{
  public static final String BASE_POOL = "BRIDELIN_POOL";

  private static final Map<String, JDBCConnectionPool> _pools = new LinkedHashMap<String, JDBCConnectionPool>();

  private final String _poolId;
  private int _used;
  private int _total;

  private JDBCConnectionPool(String poolId)
  {
    _poolId = poolId;
  }

  public static String getUrl()
  {
    return System.getProperty("bb.db.url", "jdbc:h2:mem:bbcms;DB_CLOSE_DELAY=-1");
  }

  private static volatile boolean _schemaChecked;

  /** A plain auto-commit connection to the database. */
  public static Connection openConnection() throws SQLException
  {
    Connection c = DriverManager.getConnection(getUrl());
    if (!_schemaChecked)
    {
      ensureSchema(c);
    }
    return c;
  }

  /**
   * Creates the server's tables from classpath resource schema/storage.sql if they are missing (the stand-ins'
   * database runner normally has done so at boot; every statement there is "IF NOT EXISTS").
   */
  private static synchronized void ensureSchema(Connection c) throws SQLException
  {
    if (_schemaChecked)
    {
      return;
    }
    ClassLoader cl = JDBCConnectionPool.class.getClassLoader();
    try (java.io.InputStream in = cl.getResourceAsStream("schema/storage.sql"))
    {
      if (in != null)
      {
        String sql = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        try (java.sql.Statement st = c.createStatement())
        {
          for (String stmt : sql.split(";\\s*(\\r?\\n|$)"))
          {
            if (!stmt.trim().isEmpty())
            {
              st.execute(stmt);
            }
          }
        }
      }
    }
    catch (java.io.IOException e)
    {
      throw new SQLException("Cannot read schema/storage.sql", e);
    }
    _schemaChecked = true;
  }

  public static synchronized JDBCConnectionPool getJDBCConnectionPool(String poolId, String poolType)
    throws InternalException
  {
    JDBCConnectionPool p = _pools.get(poolId);
    if (p == null)
    {
      p = new JDBCConnectionPool(poolId);
      _pools.put(poolId, p);
    }
    return p;
  }

  public static synchronized JDBCConnectionPool[] getAllLoadedConnectionPools()
  {
    return _pools.values().toArray(new JDBCConnectionPool[_pools.size()]);
  }

  public static JDBCConnection borrowBaseConnection() throws InternalException
  {
    return borrowConnection(BASE_POOL);
  }

  public static JDBCConnection borrowConnection(String docStoreName) throws InternalException
  {
    JDBCConnectionPool p = getJDBCConnectionPool(docStoreName == null ? BASE_POOL : docStoreName,
                                                 docStoreName == null ? BASE_POOL : "DOCUMENT_STORE");
    try
    {
      Connection c = openConnection();
      c.setAutoCommit(false);
      synchronized (JDBCConnectionPool.class)
      {
        p._used++;
        p._total++;
      }
      return new PooledConnection(c, p);
    }
    catch (SQLException e)
    {
      throw new InternalException("Cannot open a connection for " + docStoreName, e);
    }
  }

  public static void returnConnection(JDBCConnection connection) throws InternalException
  {
    if (connection == null)
    {
      return;
    }
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      // already closed
    }
    if (connection instanceof PooledConnection)
    {
      synchronized (JDBCConnectionPool.class)
      {
        ((PooledConnection)connection)._pool._used--;
      }
    }
  }

  public String getPoolID()
  {
    return _poolId;
  }

  public PoolParameters getPoolParameters()
  {
    return new PoolParameters();
  }

  /** Settings of a pool: every pool opens plain connections to the one H2 database. */
  public static class PoolParameters
  {
    public String getDBType() { return "H2"; }
    public String getDBUserName() { return ""; }
    public String getJDBCDriverClassName() { return "org.h2.Driver"; }
    public String getJDBCConnectionURL() { return getUrl(); }
    public int getConnectionExpirationMinutes() { return 0; }
    public int getConnectionDeadSeconds() { return 0; }
    public int getMaxConnections() { return Integer.MAX_VALUE; }
    public int getMinConnections() { return 0; }
  }

  public synchronized int getNumConnections()
  {
    return _used;
  }

  public synchronized int getUsedConnections()
  {
    return _used;
  }

  public synchronized int getUnusedConnections()
  {
    return 0;
  }

  public int getNumWaits()
  {
    return 0;
  }

  public int getCurrentNumberOfDeads()
  {
    return 0;
  }

  public int getNumberOfDeadsFromServerStart()
  {
    return 0;
  }

  private static final class PooledConnection extends JDBCConnection
  {
    private final JDBCConnectionPool _pool;

    PooledConnection(Connection c, JDBCConnectionPool pool)
    {
      super(c);
      _pool = pool;
    }
  }
}
