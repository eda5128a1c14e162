package blackboard.cms.filesystem;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.util.CSExceptionUtil;
import blackboard.platform.api.PublicAPI;

import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

import java.util.Date;

/**
 * Public wrapper around one entry of the store, bound to the CSContext it was found through.
 * Instances come from createFromFileSystemEntry, which picks the subclass for the entry.
 */
@PublicAPI
public abstract class CSEntry
{
  private final FileSystemEntry _fse;
  private final CSContext _csContext;

  CSEntry(FileSystemEntry fse, CSContext csContext)
  {
    _fse = fse;
    _csContext = csContext;
  }

  /**
   * Wraps an entry: files become CSFile, folders whose path is dynamically built become
   * CSCustomDirectory, other folders CSDirectory. Anything else, null included, gives null.
   */
  static CSEntry createFromFileSystemEntry(FileSystemEntry fse, CSContext csContext)
  {
    if (fse instanceof FileSystemFile)
    {
      return new CSFile((FileSystemFile) fse, csContext);
    }
    if (fse instanceof FileSystemDirectory)
    {
      FileSystemDirectory fsd = (FileSystemDirectory) fse;
      if (BridelinData.isDynamicallyBuilt(fsd.getName()))
      {
        return new CSCustomDirectory(fsd, csContext);
      }
      return new CSDirectory(fsd, csContext);
    }
    // Null, and entries that are neither file nor folder.
    return null;
  }

  /**
   * @return the context this entry was loaded through.
   */
  public CSContext getCSContext()
  {
    return _csContext;
  }

  /**
   * @return the wrapped store entry.
   */
  public FileSystemEntry getFileSystemEntry()
  {
    return _fse;
  }

  /**
   * @return the full path of the entry, e.g. "/courses/C1/a.txt".
   */
  public String getFullPath()
  {
    return _fse.getName();
  }

  /**
   * @return the time of the entry's last change.
   */
  public Date getLastUpdateTimestamp()
  {
    return _fse.getLastUpdateTimestamp();
  }

  /**
   * @return the access control entry of the given principal on this entry.
   */
  public AccessControlEntry getAccessControlEntry(String principalId) throws CSFileSystemException
  {
    try
    {
      return _fse.getAccessControlEntry(principalId);
    }
    catch (Exception e)
    {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }
}
