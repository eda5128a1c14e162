// Stand-in for the host platform's persistence exception: the checked failure of loaders, persisters and queries.
package blackboard.persist;

public class PersistenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PersistenceException()
  {
    super();
  }

  public PersistenceException(String msg)
  {
    super(msg);
  }

  public PersistenceException(Throwable cause)
  {
    super(cause);
  }

  public PersistenceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
