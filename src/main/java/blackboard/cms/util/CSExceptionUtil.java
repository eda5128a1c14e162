package blackboard.cms.util;

import blackboard.cms.filesystem.CSFileSystemException;

import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedActionException;

/**
 * Turns what the storage server throws into the component's public CSFileSystemException.
 */
public final class CSExceptionUtil
{
  private CSExceptionUtil()
  {
  }

  /**
   * A CSFileSystemException comes back as it is. Wrappers added by privileged or reflective calls
   * are taken off first; whatever remains becomes the cause of a new CSFileSystemException, so
   * callers can test the cause's type (e.g. an access or duplicate-entry failure).
   *
   * @param e the caught exception
   * @return the exception to throw
   */
  public static CSFileSystemException castToCSFileSystemException(Exception e)
  {
    Throwable t = e;
    while ((t instanceof PrivilegedActionException || t instanceof InvocationTargetException) && t.getCause() != null)
    {
      t = t.getCause();
    }
    if (t instanceof CSFileSystemException)
    {
      return (CSFileSystemException)t;
    }
    return new CSFileSystemException(t);
  }
}
