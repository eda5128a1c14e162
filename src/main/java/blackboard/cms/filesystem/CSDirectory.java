package blackboard.cms.filesystem;

import blackboard.cms.util.CSExceptionUtil;
import blackboard.platform.api.PublicAPI;

import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a directory in the Blackboard file system.
 */
@PublicAPI
public class CSDirectory extends CSEntry
{
  /** Special value used to indicate that there is no quota limit. */
  public static final long NO_QUOTA = -1;

  /**
   * Package-private so that CSCustomDirectory can use the same directory. It is set once in the
   * constructor.
   */
  FileSystemDirectory _fsd;

  /**
   * Checks to see if this is a custom directory.
   * 
   * @return True if this is a custom directory, false if a normal directory.
   */
  public boolean isCustomDirectory()
  {
    return false;
  }

  /**
   * Gets the disk space quota for this directory.
   * 
   * @return The disk space quota, measured in bytes.
   */
  public long getQuota()
  {
    return _fsd.getDirectoryQuota();
  }

  /**
   * Sets the disk space quota for this directory.
   * 
   * @param quota
   *          The disk space quota, measured in bytes.
   */
  public void setQuota(long quota) throws CSFileSystemException
  {
    try {
      // Any failure from the store surfaces as CSFileSystemException.
      _fsd.setQuota(quota);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Gets the available disk space quota for this directory. The available quota is the difference between the total
   * quota set for this directory and the space used by all files and folders contained in this directory.
   * 
   * @throws CSFileSystemException
   * 
   * @return The available disk space quota, measured in bytes.
   */
  public long getAvailableQuota() throws CSFileSystemException
  {
    try {
      return _fsd.getAvailableDirectoryQuota();
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Checks if the disk space quota on this directory has been limited. If the available quota is MAX_LONG, then it has
   * not been set; otherwise it has.
   * 
   * @throws CSFileSystemException
   * 
   * @return True if the disk space quota has been set, false otherwise.
   */
  public boolean isQuotaLimited() throws CSFileSystemException
  {
    try {
      // No limit is signalled by Long.MAX_VALUE from the available quota, not by NO_QUOTA.
      return (_fsd.getAvailableDirectoryQuota() != Long.MAX_VALUE);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Get the readable direct descendants of a directory.
   * 
   * @return The entries directly contained in this directory.
   * @throws CSFileSystemException
   */
  public List<CSEntry> getDirectoryContents() throws CSFileSystemException
  {
    try {
      final CSContext csContext = getCSContext();
      // In super user mode every child is listed. Otherwise only entries readable by the context
      // are returned.
      final FileSystemEntry[] fseChildren;
      // this is just an optimization
      if (csContext.isSuperUser()) {
        fseChildren = _fsd.getDirectoryContentsNonRecursive(false);
      } else {
        fseChildren = _fsd.getReadableDirectoryContents(false, false);
      }

      final List<CSEntry> children = new ArrayList<CSEntry>();

      for (FileSystemEntry element : fseChildren) {
        // Each child is wrapped with this directory's context, so permission checks and super user
        // mode carry over to it.
        children.add(CSEntry.createFromFileSystemEntry(element, csContext));
      }

      return children;
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  CSDirectory(FileSystemDirectory fsd, CSContext csContext)
  {
    super(fsd, csContext);
    _fsd = fsd;
  }
}
