// Stand-in for the host platform's initialization exception: an application or service could not start.
package blackboard.base;

public class InitializationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InitializationException()
  {
    super();
  }

  public InitializationException(String msg)
  {
    super(msg);
  }

  public InitializationException(Throwable cause)
  {
    super(cause);
  }

  public InitializationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
