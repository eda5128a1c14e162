// Stand-in for the host platform's "not found" exception: raised when a loader has no object for a key.
package blackboard.persist;

public class KeyNotFoundException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  public KeyNotFoundException()
  {
    super();
  }

  public KeyNotFoundException(String msg)
  {
    super(msg);
  }

  public KeyNotFoundException(Throwable cause)
  {
    super(cause);
  }

  public KeyNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
