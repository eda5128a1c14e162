// Stand-in for the host platform's unset-context exception: a context value was asked for that was never set.
package blackboard.platform.context;

public class UnsetContextException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public UnsetContextException(String message)
  {
    super(message);
  }
}
