// Stand-in for the host platform's database registry: named databases, all of them the one H2 database of the stand-ins.
package blackboard.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BbDatabase
{
  public static final String DEFAULT_INSTANCE_NAME = "BBLEARN";
  public static final String ADMIN_INSTANCE_NAME = "BBLEARN_admin";

  private static final Map<String, BbDatabase> INSTANCES = new ConcurrentHashMap<>();

  static
  {
    register(descriptor(DEFAULT_INSTANCE_NAME, true));
    register(descriptor(ADMIN_INSTANCE_NAME, false));
  }

  private final DataStoreDescriptor _descriptor;

  protected BbDatabase(DataStoreDescriptor descriptor)
  {
    _descriptor = descriptor;
  }

  private static DataStoreDescriptor descriptor(String key, boolean isDefault)
  {
    DataStoreDescriptor d = new DataStoreDescriptor();
    d.setKey(key);
    d.setDbName(key);
    d.setIsDefault(isDefault);
    d.setDriver("org.h2.Driver");
    d.setJdbcUrl(StandInDatabase.getUrl());
    d.setAppVersion("stand-in");
    return d;
  }

  private static BbDatabase register(DataStoreDescriptor d)
  {
    BbDatabase db = new BbDatabase(d);
    INSTANCES.put(d.getKey(), db);
    return db;
  }

  public static BbDatabase getDefaultInstance()
  {
    return INSTANCES.get(DEFAULT_INSTANCE_NAME);
  }

  /** The registered database of that name, or null. */
  public static BbDatabase getInstance(String name)
  {
    return name == null ? null : INSTANCES.get(name);
  }

  public static String getAdminInstanceName()
  {
    return ADMIN_INSTANCE_NAME;
  }

  /** Registers a database under the descriptor's key. Every database reaches the one H2 database. */
  public static synchronized void registerContext(DataStoreDescriptor descriptor) throws ConnectionNotAvailableException
  {
    if (descriptor == null || descriptor.getKey() == null)
    {
      throw new ConnectionNotAvailableException("No database key", null);
    }
    if (!INSTANCES.containsKey(descriptor.getKey()))
    {
      register(descriptor);
    }
  }

  public DataStoreDescriptor getDescriptor()
  {
    return _descriptor;
  }


  /**
   * Always H2 in this stub, whatever the descriptor names; the host reports the database product
   * it actually runs on.
   */
  public DbType getType()
  {
    return DbType.H2;
  }

  /**
   * Every database here shares the one default connection manager, so connections ignore the
   * descriptor's URL, driver and credentials and always reach the one H2 database, unlike the
   * host, which connects each database by its own settings.
   */
  public ConnectionManager getConnectionManager()
  {
    return ConnectionManager.getDefaultInstance();
  }

}
