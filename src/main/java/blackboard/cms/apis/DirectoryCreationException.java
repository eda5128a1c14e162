package blackboard.cms.apis;

/**
 * Failure to create a folder. The error code tells the kind: 1 parent folder does not exist, 4 a
 * folder of that name exists and belongs to someone else, 5 the user is missing or not saved.
 */
public class DirectoryCreationException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final int _errorCode;

  public DirectoryCreationException(int errorCode, String message)
  {
    super(message);
    _errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return _errorCode;
  }
}
