// Stand-in for the host platform's database container: ties queries to a BbDatabase, all on the one H2 database.
package blackboard.persist;

import blackboard.db.BbDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseContainer implements Container
{
  private static final Map<String, DatabaseContainer> INSTANCES = new ConcurrentHashMap<>();

  private final BbDatabase _bbDatabase;

  public DatabaseContainer(BbDatabase bbDatabase)
  {
    _bbDatabase = bbDatabase;
  }

  public static DatabaseContainer getDefaultInstance()
  {
    return INSTANCES.computeIfAbsent("", k -> new DatabaseContainer(BbDatabase.getDefaultInstance()));
  }

  /** The container of the named database; unknown names share the default database. */
  public static DatabaseContainer getNamedInstance(String name)
  {
    return INSTANCES.computeIfAbsent(name == null ? "" : name, k -> {
      BbDatabase db = BbDatabase.getInstance(k);
      return new DatabaseContainer(db != null ? db : BbDatabase.getDefaultInstance());
    });
  }

  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }
}
