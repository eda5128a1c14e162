// Stand-in for the host platform's file system exception for a file or folder that is not there.
package blackboard.platform.filesystem;

public class FailedToFindException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  public FailedToFindException(String message)
  {
    super(message);
  }

  public FailedToFindException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
