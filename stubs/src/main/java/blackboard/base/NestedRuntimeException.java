// Stand-in for the host platform's nested unchecked exception: a RuntimeException that carries its cause.
package blackboard.base;

public class NestedRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public NestedRuntimeException()
  {
    super();
  }

  public NestedRuntimeException(String msg)
  {
    super(msg);
  }

  public NestedRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public NestedRuntimeException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
