/*
 * Mirrors a Content System folder onto a directory under the app-server docs directory. execute()
 * prepares the destination and loads the source folder and the last recorded run time. It then
 * copies folders and files down recursively, and afterwards removes destination entries that have
 * no source counterpart. Each copy, create and delete bumps one of two shared counters. The run
 * time is saved only when no error occurred, so after a failed run the next run again compares
 * against the earlier good run.
 */
package blackboard.platform.install;

import blackboard.cms.platform.contentsystem.manager.impl.FileSystemEntryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SerialSingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Synchronizes the contents of the CMS's static contents (see
 * {@link StaticResourcesConfigUtil#getSourceLocation()}) directory into the
 * app-server.
 * <br/><br/>
 * Note that this task <strong>may</strong> delete files/directories from
 * the destination directory on the app-server. This is accomplished by recursively
 * walking the destination directory and checking to see if each entry exists in
 * the source.
 */
public class StaticResourcesSyncTask extends SerialSingletonTimerTask
{
  /**
   * Passed to the SerialSingletonTimerTask constructor and also prefixed to every message written
   * by log().
   */
  private static final String LOCK_ID = "bb.static_resource_sync";

  /**
   * Reset at the start of each execute(); each call of delete, mkdirs or copy increments exactly
   * one of the two.
   */
  private final AtomicInteger _successCount = new AtomicInteger();
  private final AtomicInteger _errorCount = new AtomicInteger();

  /**
   * _srcDir and _dstDir are per-run state set in execute(); the helpers receive directories as
   * arguments instead.
   */
  private PrivateDocumentManager _docMgr;
  private ResourceFolder _srcDir;
  private File _dstDir;

  /**
   * Null makes needsUpdate report every file as changed.
   */
  private Instant _lastExecuted;

  public StaticResourcesSyncTask()
  {
    super(LOCK_ID);
    _docMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
  }

  @Override
  public long getBusyWaitInterval()
  {
    return TimeUnit.MINUTES.toMillis(5);
  }

  @SuppressWarnings("boxing")
  @Override
  public void execute() throws Exception
  {
    _dstDir = getTargetLocation();
    // If creation does not yield a readable directory, the check below aborts the run.
    if (!_dstDir.exists())
    {
      log("Static resource web-root does not exist: creating '%s'", null, _dstDir.getAbsolutePath());
      FileUtil.makeDir(_dstDir);
    }

    if (!(_dstDir.isDirectory() && _dstDir.canRead()))
    {
      String msg = String.format("Skipping static resource initialization: cannot read directory '%s'", _dstDir.getAbsolutePath());
      log("%s", null, msg);
      // Thrown before any registry write, so the saved execution time stays unchanged.
      throw new Exception(msg);
    }

    // On first use this may create the default source folder and seed it with files.
    _srcDir = StaticResourcesConfigUtil.getSourceLocation();
    _lastExecuted = getLastExecutionTime();
    // Captured before scanning, so a file modified during this run is dated after the saved stamp
    // and is copied again next time.
    Instant scannedTime = Instant.now();
    _successCount.set(0);
    _errorCount.set(0);


    // Copying runs first; deletion then checks each destination name against the source, so
    // freshly copied entries survive.
    synchronizeDirectory(_srcDir, _dstDir);
    deleteOrphans(_srcDir, _dstDir);

    /*
     * If we didn't have any errors, set the last execution time stamp.
     */
    if (_errorCount.get() == 0)
    {
      // Stored as whole epoch seconds: an Instant 12.7 s past the epoch is saved as "12".
      SystemRegistryUtil.setString(StaticResourcesConfigUtil.LAST_EXECUTION_TIME_KEY, Long.toString(scannedTime.getEpochSecond()));
      // An error-free run with nothing to do logs nothing.
      if (_successCount.get() != 0)
      {
        log("task completed %d operations", null, _successCount.get());
      }
    }
    else
    {
      log("task completed with errors (success=%d, errors=%d)", null, _successCount.get(), _errorCount.get());
    }
  }

  /**
   * Returns the target location for the task.
   */
  @VisibleForTesting
  File getTargetLocation() throws FileSystemException
  {
    return new File(FileSystemServiceFactory.getInstance().getDocsDirectory(), StaticResourcesConfigUtil.STATIC_DIR);
  }

  /**
   * Returns the number of <b>successful</b> copy/create/delete operations.
   */
  @VisibleForTesting
  int getSuccessCount()
  {
    return _successCount.get();
  }

  /**
   * Returns the number of <b>failed</b> copy/create/delete operations.
   */
  @VisibleForTesting
  int getErrorCount()
  {
    return _errorCount.get();
  }

  /**
   * Note that the registry value will not exist if the task has not yet been executed.
   *
   * @return a time stamp or <code>null</code> if the task has not yet been executed.
   */
  private Instant getLastExecutionTime()
  {
    String value = SystemRegistryUtil.getRawString(StaticResourcesConfigUtil.LAST_EXECUTION_TIME_KEY, null);
    Instant instant;
    if (value == null)
    {
      instant = null;
    }
    else
    {
      long secs;
      try
      {
        secs = Long.parseLong(value);
      }
      catch (NumberFormatException e)
      {
        // With the check below, an unparseable or non-positive stamp yields null, so the run
        // behaves as if never executed and copies every file.
        secs = -1;
      }
      instant = secs > 0 ? Instant.ofEpochSecond(secs) : null;
    }
    return instant;
  }

  /**
   * Walks the source listing depth first. A folder is recursed only if a matching destination
   * directory exists or could be made; files go to copyFile.
   */
  private void synchronizeDirectory(ResourceFolder srcDir, File dstDir) throws PersistenceException
  {
    for (String srcPath : srcDir.getDirectoryListing())
    {
      Resource src = _docMgr.loadResource(srcPath);
      if (src.getType() == Resource.Type.FOLDER)
      {
        boolean isValidDst = true;
        File dst = new File(dstDir, src.getBaseName());
        if (dst.exists())
        {
          if (!dst.isDirectory())
          {
            log("'%s' exists as a directory '%s' in the source directory and as a file '%s' in the destination. The destination file will be deleted.", null,
                dst.getName(), src.getLocation(), dst.getAbsolutePath());
            // Because of the short-circuit, mkdirs is not tried when the delete fails, and the
            // subtree is then skipped.
            isValidDst = delete(dst) && mkdirs(dst);
          }
        }
        else
        {
          isValidDst = mkdirs(dst);
        }

        if (isValidDst)
        { // recurse src child
          synchronizeDirectory((ResourceFolder) src, dst);
        }
      }
      else
      {
        copyFile((ResourceFile) src, dstDir);
      }
    }
  }

  /**
   * An existing destination directory with the file's name is deleted first. The file is then
   * copied if absent or if needsUpdate reports a change.
   */
  private void copyFile(ResourceFile srcFile, File dstDir)
  {
    boolean isValidDst = true;

    File dstFile = new File(dstDir, srcFile.getBaseName());
    if (dstFile.isDirectory())
    {
      log("'%s' exists as a file '%s' in the source and as a directory '%s' in the destination. The destination directory will be deleted.", null,
          dstFile.getName(), srcFile.getLocation(), dstFile.getAbsolutePath());
      isValidDst = delete(dstFile);
    }

    // After a successful directory delete, exists() is false, so the copy always follows.
    if (isValidDst && (!dstFile.exists() || needsUpdate(srcFile)))
    {
      copy(srcFile, dstFile);
    }
  }

  /**
   * Destination files/directories that do not exist in the source directory are deleted.
   */
  private void deleteOrphans(ResourceFolder srcDir, File dstDir) throws PersistenceException
  {
    // listFiles returns null when dstDir is not a directory or an I/O error occurs; nothing is
    // deleted then.
    File[] children = dstDir.listFiles();
    if (children != null)
    { // otherwise we don't have read access
      for (File dst : children)
      {
        Resource src;
        try
        {
          // KeyNotFoundException marks a name with no source entry, meaning the destination entry
          // is an orphan.
          src = _docMgr.loadResource(ResourceUtil.normalizeResourceLocation(srcDir.getLocation(), dst.getName()));
        }
        catch (KeyNotFoundException e)
        { // this is normal
          src = null;
        }

        if (dst.isDirectory())
        {
          // A destination directory whose source entry is a file is left alone here.
          if (src != null)
          {
            if (src.getType() == Resource.Type.FOLDER)
            {
              deleteOrphans((ResourceFolder) src, dst); // recurse
            }
          }
          else
          {
            delete(dst);
          }
        }
        else if (src == null)
        {
          // A destination file is kept whenever any source entry of that name exists, even a
          // folder.
          delete(dst);
        }
      }
    }
  }

  /**
   * Returns <code>true</code> if the file has been modified more recently than the
   * last task execution, has no modification date, or the task has not yet been
   * executed.
   */
  private boolean needsUpdate(ResourceFile file)
  {
    if (_lastExecuted != null)
    {
      Calendar modified = file.getModifiedDate();
      // A missing date counts as changed. The test is strict: with a saved stamp of 100 s, a file
      // modified at exactly 100 s is skipped, but one modified at 100.5 s is copied.
      return modified == null || _lastExecuted.isBefore(modified.toInstant());
    }
    else
    { // the task has never been executed
      return true;
    }
  }

  private boolean delete(File fileOrDir)
  {
    // Counters are updated here, so callers use only the returned flag.
    boolean result = FileUtil.delete(fileOrDir);
    if (!result)
    {
      _errorCount.incrementAndGet();
      log("'%s' could not be deleted", null, fileOrDir.getAbsolutePath());
    }
    else
    {
      _successCount.incrementAndGet();
    }
    return result;
  }

  private boolean mkdirs(File dir)
  {
    // mkdirs also creates missing parents; it returns false when the directory already exists,
    // which counts as an error.
    boolean result = dir.mkdirs();
    if (!result)
    {
      _errorCount.incrementAndGet();
      log("Directory '%s' could not be created", null, dir.getAbsolutePath());
    }
    else
    {
      _successCount.incrementAndGet();
    }
    return result;
  }

  private void copy(ResourceFile srcFile, File dstFile)
  {
    // A failed delete counts one error and skips the copy, leaving the old file in place.
    if (dstFile.exists() && !FileUtil.delete(dstFile))
    {
      _errorCount.incrementAndGet();
      log("File '%s' could not be deleted", null, dstFile.getAbsolutePath());
    }
    else
    {
      // try-with-resources closes, and so flushes, the buffered stream whether or not writing
      // fails.
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dstFile)))
      {
        FileSystemEntryUtil.writeToStream(srcFile, os, false);
        _successCount.incrementAndGet();
      }
      catch (IOException | PersistenceException e)
      {
        // Success is counted only after writeToStream returns; any exception counts as one error.
        _errorCount.incrementAndGet();
        log("File '%s' could not be copied to '%s'", null, srcFile.getLocation(), dstFile.getAbsolutePath());
      }
    }
  }

  private static void log(String msg, Throwable t, Object... args)
  {
    // The prefix is added before formatting, so it must hold no % sequences.
    msg = LOCK_ID + ": " + msg;
    if (args != null)
    {
      msg = String.format(msg, args);
    }
    // Every call in this class passes null for t, so warnings are logged without a cause.
    if (t != null)
    {
      LogServiceFactory.getInstance().logWarning(msg, ExceptionUtil.getRootCause(t));
    }
    else
    {
      LogServiceFactory.getInstance().logWarning(msg);
    }
  }
}
