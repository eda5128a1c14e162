// Stand-in for the host platform's file system exception for a name that is already taken.
package blackboard.platform.filesystem;

public class DuplicateFileException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  public DuplicateFileException(String message)
  {
    super(message);
  }

  public DuplicateFileException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
