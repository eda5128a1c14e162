/*
 * Wraps a storage-server file handle so that callers work with its content type and content only
 * through this class. Each method forwards to the wrapped handle and turns any exception into a
 * CSFileSystemException, so callers deal with one exception type. Reading content runs inside a
 * privileged block.
 */
package blackboard.cms.filesystem;

import blackboard.cms.util.CSExceptionUtil;
import blackboard.platform.api.PublicAPI;

import com.bridelin.storageServer.api.FileSystemFile;

import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

@PublicAPI
public class CSFile extends CSEntry
{
  /**
   * The same object that the constructor passes to the superclass, kept here with its
   * file-specific type.
   */
  private final FileSystemFile _fsf;


  CSFile(FileSystemFile fsf, CSContext csContext)
  {
    super(fsf, csContext);
    _fsf = fsf;
  }


  public void setFileContentType(final String contentType)
      throws blackboard.cms.filesystem.CSFileSystemException
  {
    try
    {
      _fsf.setFileContentType(contentType);
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }


  public String getFileContentType()
      throws blackboard.cms.filesystem.CSFileSystemException
  {
    try
    {
      return _fsf.getFileContentType();
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }


  public void getFileContent(final OutputStream out)
      throws blackboard.cms.filesystem.CSFileSystemException
  {
    try
    {
      // The read runs with this class's own permissions instead of the caller's. The action writes
      // straight to the caller's stream and returns null because no value is needed.
      AccessController.doPrivileged(new PrivilegedExceptionAction<FileSystemFile>()
      {
        @Override
        public FileSystemFile run() throws Exception
        {
          _fsf.getFileContent(out);
          return null;
        }
      });
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }
}
