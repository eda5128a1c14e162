// Stand-in for the host platform's database boot: creates the one H2 database from the schema files and hands out connections.
package blackboard.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The one H2 database of the stand-ins. Its URL is the system property "bb.db.url". {@link #init()}
 * runs the schema resources schema/host.sql, schema/storage.sql and schema/cms.sql once each, in
 * that order, where they are on the classpath.
 */
public final class StandInDatabase
{
  public static final String URL_PROPERTY = "bb.db.url";
  public static final String DEFAULT_URL = "jdbc:h2:mem:bbcms;DB_CLOSE_DELAY=-1";

  private static final String[] SCHEMAS = { "schema/host.sql", "schema/storage.sql", "schema/cms.sql" };

  private static final List<String> _done = new ArrayList<>();
  private static boolean _initialized = false;

  private StandInDatabase()
  {
  }

  public static String getUrl()
  {
    return System.getProperty(URL_PROPERTY, DEFAULT_URL);
  }

  /** Runs each schema file that is present and not yet run. Safe to call more than once. */
  public static synchronized void init()
  {
    if (_initialized)
    {
      return;
    }
    try (Connection con = DriverManager.getConnection(getUrl()))
    {
      for (String schema : SCHEMAS)
      {
        if (_done.contains(schema))
        {
          continue;
        }
        String script = readResource(schema);
        if (script != null)
        {
          runScript(con, schema, script);
        }
        _done.add(schema);
      }
      _initialized = true;
    }
    catch (SQLException | IOException e)
    {
      throw new IllegalStateException("Could not create the stand-in database at " + getUrl(), e);
    }
  }

  /** A new connection to the database, created first if need be. The caller closes it. */
  public static Connection getConnection() throws SQLException
  {
    init();
    return DriverManager.getConnection(getUrl());
  }

  private static String readResource(String name) throws IOException
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null)
    {
      cl = StandInDatabase.class.getClassLoader();
    }
    InputStream in = cl.getResourceAsStream(name);
    if (in == null)
    {
      in = StandInDatabase.class.getClassLoader().getResourceAsStream(name);
    }
    if (in == null)
    {
      return null;
    }
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
    {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null)
      {
        sb.append(line).append('\n');
      }
      return sb.toString();
    }
  }

  /** Statements end with ";" at the end of a line; lines starting with "--" are comments. */
  private static void runScript(Connection con, String name, String script) throws SQLException
  {
    StringBuilder stmt = new StringBuilder();
    for (String line : script.split("\n"))
    {
      String trimmed = line.trim();
      if (stmt.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--")))
      {
        continue;
      }
      stmt.append(line).append('\n');
      if (trimmed.endsWith(";"))
      {
        execute(con, name, stmt.toString().trim());
        stmt.setLength(0);
      }
    }
    if (stmt.toString().trim().length() > 0)
    {
      execute(con, name, stmt.toString().trim());
    }
  }

  private static void execute(Connection con, String name, String sql) throws SQLException
  {
    if (sql.endsWith(";"))
    {
      sql = sql.substring(0, sql.length() - 1);
    }
    try (Statement st = con.createStatement())
    {
      st.execute(sql);
    }
    catch (SQLException e)
    {
      throw new SQLException(name + ": " + e.getMessage() + " in: " + sql, e.getSQLState(), e);
    }
  }
}
