// Stand-in for the host platform's security exception: a request was refused on security grounds.
package blackboard.platform.security.authentication;

public class BbSecurityException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BbSecurityException(String message)
  {
    super(message);
  }

  public BbSecurityException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
