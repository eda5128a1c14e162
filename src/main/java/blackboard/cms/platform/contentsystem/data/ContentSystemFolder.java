/*
 * Wraps a storage-server directory entry as a content-system folder resource. Each query re-finds
 * the directory by its permanent id inside a storage context. It either runs under
 * BridelinContextExecutor or takes a context itself, overrides the security manager, and restores
 * and releases it in finally. Entries that turn out not to be directories yield neutral values (0,
 * false, -1 or an empty list) instead of errors.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentSystemFolder extends ContentSystemResource implements ResourceFolder
{
  public ContentSystemFolder(FileSystemEntry val)
  {
    super(val);
  }

  @Override
  protected void initDataAttributes(FileSystemEntry val)
  {
    // Runs from the superclass constructor, so only superclass state is set; a null entry leaves
    // size and creation date unset.
    super.initDataAttributes(val);
    if (val == null)
    {
      return;
    }
    _fileSize = val.getEntrySize();
    _dateCreated = Calendar.getInstance();
    _dateCreated.setTimeInMillis(val.getCreationTimestamp().getTime());
  }

  public List<String> getDirectoryListing() throws PersistenceException
  {
    // Non-recursive listing.
    return getDirectoryListing(false);
  }

  /**
   * Returns the number of files and folders in the directory, without checking 
   * the managed security for each child.
   * @throws PersistenceException
   */
  public int getNumberImmediateChildren() throws PersistenceException {
    return getInternalNumberImmediateChildren(true);
  }

  /**
   * Returns the number of files and folders in the directory, checking 
   * the managed security for each child.
   * @throws PersistenceException
   */
  public int getNumberReadableImmediateChildren() throws PersistenceException {
    return getInternalNumberImmediateChildren(false);
  }

  /**
   * Both public counters end up calling the same getNumberReadableImmediateChildren; they differ
   * only in this flag, which is passed to the executor as the security override.
   */
  private int getInternalNumberImmediateChildren(boolean overrideSecurityMgr) throws PersistenceException {
    try {
      return (Integer)BridelinContextExecutor.execute(ctx -> {
        FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx);
        if (fse instanceof FileSystemDirectory) {
          return ((FileSystemDirectory)fse).getNumberReadableImmediateChildren();
        }
        return 0;
      }, overrideSecurityMgr);
    }
    catch (PersistenceRuntimeException pre) {
      // The final return 0 is reached only if this conversion returns normally.
      pre.convertToCheckedPE();
    }
    return 0;
  }

  /**
   * Returns whether the directory is empty, without checking the managed
   * security for each child.
   * @throws PersistenceException
   */
  public boolean isEmpty() throws PersistenceException {
    try {
      return (Boolean)BridelinContextExecutor.execute(ctx -> {
        FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx);
        if (fse instanceof FileSystemDirectory) {
          // A non-directory entry reports false, i.e. not empty.
          return !((FileSystemDirectory)fse).hasChildren(false);
        }
        return false;
      }, true);
    }
    catch (PersistenceRuntimeException pre) {
      pre.convertToCheckedPE();
    }
    return false;
  }

  public long getDirectoryQuota() throws PersistenceException {
    Context ctx = null;
    try {
      ctx = BridelinContextUtil.getContext();
      // The override must be undone before the context is released, hence the order in finally.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx);
      if (!(fse instanceof FileSystemDirectory)) {
        // -1 signals "not a directory"; any other failure is wrapped in PersistenceException.
        return -1;
      }
      return ((FileSystemDirectory)fse).getDirectoryQuota();
    }
    catch (Exception exc) {
      throw new PersistenceException("get directory quota failed.", exc);
    }
    finally {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  public List<String> getDirectoryListing(boolean isRecursive) throws PersistenceException
  {
    List<String> items = new ArrayList<String>();

    Context ctx = null;
    FileSystemEntry fse = null;

    try
    {
      ctx = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(ctx);
      fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx);
    }
    catch(Exception exc)
    {
      // A failed lookup returns an empty list instead of throwing, and must clean up here because
      // the later finally block is never reached on this path.
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
      return items;
    }

    try
    {
      if(fse instanceof FileSystemDirectory)
      {
        FileSystemEntry[] fseArray;
        if (isRecursive)
        {
          // Integer.MAX_VALUE is passed as the limit, so the recursive walk is effectively
          // unbounded.
          fseArray = ((FileSystemDirectory)fse).getDirectoryContentsRecursive(false, Integer.MAX_VALUE);
        }
        else
        {
          fseArray = ((FileSystemDirectory)fse).getDirectoryContentsNonRecursive(false);
        }

        for(FileSystemEntry val : fseArray)
        {
          // Collects each entry's getName() value; a non-directory entry gives an empty list.
          items.add(val.getName());
        }
      }
    }
    catch(Exception exc)
    {
      throw new PersistenceException("get directory listing failed.", exc);
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }    

    return items;
  }

  /** {@inheritDoc} */
  public Type getType()
  {
    return Type.FOLDER;
  }
}
