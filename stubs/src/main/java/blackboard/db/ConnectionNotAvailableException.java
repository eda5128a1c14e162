// Stand-in for the host platform's "no connection" exception: raised when no database connection can be opened.
package blackboard.db;

import blackboard.persist.PersistenceException;

public class ConnectionNotAvailableException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  public ConnectionNotAvailableException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
