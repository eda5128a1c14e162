// Stand-in for the host platform's unchecked persistence exception: wraps persistence failures where no checked exception fits.
package blackboard.persist;

public class PersistenceRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public PersistenceRuntimeException()
  {
    super();
  }

  public PersistenceRuntimeException(String msg)
  {
    super(msg);
  }

  public PersistenceRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public PersistenceRuntimeException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /** Throws the checked form of this exception: the wrapped PersistenceException itself, else a new one around this. */
  public void convertToCheckedPE() throws PersistenceException
  {
    if (getCause() instanceof PersistenceException)
    {
      throw (PersistenceException) getCause();
    }
    throw new PersistenceException(getMessage(), this);
  }
}
