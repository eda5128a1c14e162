/*
 * Wraps a FileSystemDirectory as a custom directory. It reports itself as custom, rejects quota
 * changes and builds its listing in its own way. Quota reads go to the wrapped directory, and an
 * available quota of Long.MAX_VALUE means no limit. In super user mode every direct child is
 * wrapped. Otherwise BridelinFileSystemUtil.processReadableDirectoryContents hands entries to a
 * callback that wraps each one and appends it.
 */
package blackboard.cms.filesystem;

import blackboard.cms.util.CSExceptionUtil;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.platform.api.PublicAPI;

import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

@PublicAPI
public class CSCustomDirectory extends CSDirectory
{

  @Override
  public boolean isCustomDirectory()
  {
    return true;
  }

  @Override
  public long getQuota()
  {
    return _fsd.getDirectoryQuota();
  }

  @Override
  public void setQuota(long quota) throws CSFileSystemException
  {
    // Quotas can be read here but never set; every call throws.
    throw new CSFileSystemException("Cannot set quota on a custom directory.");
  }

  @Override
  public long getAvailableQuota() throws CSFileSystemException
  {
    try {
      return _fsd.getAvailableDirectoryQuota();
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  @Override
  public boolean isQuotaLimited() throws CSFileSystemException
  {
    try {
      // For example, an available quota of Long.MAX_VALUE gives false, and any smaller value gives
      // true.
      return (_fsd.getAvailableDirectoryQuota() != Long.MAX_VALUE);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  @Override
  public List<CSEntry> getDirectoryContents() throws CSFileSystemException
  {

    try {
      final CSContext csContext = getCSContext();
      @SuppressWarnings("synthetic-access")
      final List<CSEntry> children = new ArrayList<CSEntry>();

      // The super user path lists direct children without any per-entry filtering.
      if (csContext.isSuperUser()) {
        FileSystemEntry[] fseChildren = _fsd.getDirectoryContentsNonRecursive(false);
        for (FileSystemEntry element : fseChildren) {
          children.add(CSEntry.createFromFileSystemEntry(element, csContext));
        }
      } else {
        // The list is final so the anonymous processor can append to it. Its order follows the
        // order in which the helper calls process.
        BridelinFileSystemUtil.processReadableDirectoryContents(_fsd,
                                                              csContext.getBridelinContext(),
                                                              false,
                                                              new FileSystemEntryProcessor()
                                                              {
                                                                @Override
                                                                public void process(FileSystemEntry entry) throws Exception
                                                                {
                                                                  children.add(CSEntry.createFromFileSystemEntry(entry,
                                                                                                                 csContext));
                                                                }
                                                              });
      }

      return children;
    } catch (Exception e) {
      // Failures, including those thrown inside the callback, reach callers as
      // CSFileSystemException.
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Package-private, so instances come from code in this package. The parent constructor keeps fsd
   * as _fsd.
   */
  CSCustomDirectory(FileSystemDirectory fsd, CSContext csContext)
  {
    super(fsd, csContext);
  }

}
