// Stand-in for the host platform's duplicate-name exception: raised when a name is already taken.
package blackboard.persist;

public class DuplicateNameException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  public DuplicateNameException()
  {
    super();
  }

  public DuplicateNameException(String msg)
  {
    super(msg);
  }

  public DuplicateNameException(Throwable cause)
  {
    super(cause);
  }

  public DuplicateNameException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
