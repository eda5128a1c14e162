// Stand-in for the host platform's authentication failure: a user could not be authenticated.
package blackboard.platform.security.authentication;

public class BbAuthenticationFailedException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BbAuthenticationFailedException(String message)
  {
    super(message);
  }

  public BbAuthenticationFailedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
