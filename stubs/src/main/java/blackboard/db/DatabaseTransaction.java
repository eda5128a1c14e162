// Stand-in for the host platform's database transaction: the work that ConnectionManager.performTransaction runs on one connection.
package blackboard.db;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

public abstract class DatabaseTransaction
{
  private final String _name;

  public DatabaseTransaction(String name)
  {
    _name = name;
  }

  public DatabaseTransaction()
  {
    this("tx");
  }

  public String getName()
  {
    return _name;
  }

  /** The work of the transaction; it commits when this returns and rolls back when it throws. */
  public abstract void run(Connection con) throws PersistenceException, ValidationException;
}
