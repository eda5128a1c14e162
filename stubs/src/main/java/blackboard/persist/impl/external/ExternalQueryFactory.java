// Stand-in for the host platform's named query store: loads the SQL of a named query from the classpath resource queries/<name>.sql.
package blackboard.persist.impl.external;

import blackboard.persist.PersistenceRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalQueryFactory
{
  private static final ExternalQueryFactory INSTANCE = new ExternalQueryFactory();

  private final Map<String, String> _sql = new ConcurrentHashMap<>();

  protected ExternalQueryFactory()
  {
  }

  public static ExternalQueryFactory getInstance()
  {
    return INSTANCE;
  }

  /** A new select query of the named SQL. */
  public ExternalSelectQuery loadSelect(String name)
  {
    return new ExternalSelectQuery(name, loadSql(name));
  }

  /** The SQL of the named query, without a trailing ";". A missing resource is a PersistenceRuntimeException. */
  public String loadSql(String name)
  {
    return _sql.computeIfAbsent(name, ExternalQueryFactory::read);
  }

  private static String read(String name)
  {
    String resource = "queries/" + name + ".sql";
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    InputStream in = cl == null ? null : cl.getResourceAsStream(resource);
    if (in == null)
    {
      in = ExternalQueryFactory.class.getClassLoader().getResourceAsStream(resource);
    }
    if (in == null)
    {
      throw new PersistenceRuntimeException("No named query " + name + " (resource " + resource + ")");
    }
    try (InputStream is = in)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }
      String sql = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
      while (sql.endsWith(";"))
      {
        sql = sql.substring(0, sql.length() - 1).trim();
      }
      return sql;
    }
    catch (IOException e)
    {
      throw new PersistenceRuntimeException("Could not read named query " + name, e);
    }
  }
}
