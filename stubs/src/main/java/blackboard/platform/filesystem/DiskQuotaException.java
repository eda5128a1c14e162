// Stand-in for the host platform's file system exception for a write over the quota.
package blackboard.platform.filesystem;

public class DiskQuotaException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  public DiskQuotaException(String message)
  {
    super(message);
  }

  public DiskQuotaException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
