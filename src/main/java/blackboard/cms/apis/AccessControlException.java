package blackboard.cms.apis;

/**
 * Failure of a permission update. The error code tells the kind: 1 entry does not exist, 2 user
 * does not exist, 3 course does not exist, 4 permission not available.
 */
public class AccessControlException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final int _errorCode;

  public AccessControlException(int errorCode, String message)
  {
    super(message);
    _errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return _errorCode;
  }
}
