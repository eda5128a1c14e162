// Stand-in for the host platform's file system exception: a failure reading or writing the host's or the content system's files (unchecked).
package blackboard.platform.filesystem;

public class FileSystemException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public FileSystemException(String message)
  {
    super(message);
  }

  public FileSystemException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public FileSystemException(Throwable cause)
  {
    super(cause);
  }
}
