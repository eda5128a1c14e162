// Stand-in for the host platform's service exception: a failure inside a host service or application.
package blackboard.platform;

public class BbServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BbServiceException(String message)
  {
    super(message);
  }

  public BbServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public BbServiceException(Throwable cause)
  {
    super(cause);
  }
}
