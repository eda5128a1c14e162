// Stand-in for the host platform's validation exception: a data object failed its checks.
package blackboard.data;

public class ValidationException extends Exception
{
  public ValidationException()
  {
    super();
  }

  public ValidationException(String msg)
  {
    super(msg);
  }

  public ValidationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
