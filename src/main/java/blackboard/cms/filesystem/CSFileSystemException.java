package blackboard.cms.filesystem;

import blackboard.platform.api.PublicAPI;

/**
 * Raised by the public file system wrappers (CSContext, CSEntry and its subclasses) for any failure
 * of the underlying store. The original failure, when there is one, is kept as the cause.
 */
@PublicAPI
public class CSFileSystemException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public CSFileSystemException(String message)
  {
    super(message);
  }

  public CSFileSystemException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public CSFileSystemException(Throwable cause)
  {
    super(cause);
  }
}
