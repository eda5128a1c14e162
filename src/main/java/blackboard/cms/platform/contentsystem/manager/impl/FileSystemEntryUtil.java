package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.security.FileSystemGrantAllSecurityManager;
import blackboard.data.BbFile;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.IOUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exposes a <code>FileSystemEntry</code> with additional features
 */
public class FileSystemEntryUtil {
  /**
   * Entitlements for viewing and for full access to file system entries through REST
   **/
  protected static final String FS_VIEW_ENTITLEMENT = "bbcms.cs.fileSystem.REST.VIEW";
  /**
   * The full entitlement also implies view access (see hasFSViewEntitlement).
   */
  protected static final String FS_FULL_ENTITLEMENT = "bbcms.cs.fileSystem.REST.FULL";

  /**
   * Checks if the calling user has the required entitlement to view <code>FileSystemEntries</code>
   *
   * @return true if the user has the entitlement, false otherwise
   */
  public static boolean hasFSViewEntitlement() {
    return SecurityUtil.userHasEntitlement(FS_VIEW_ENTITLEMENT)
            || SecurityUtil.userHasEntitlement(FS_FULL_ENTITLEMENT);
  }

  public static boolean hasFSFullEntitlement() {
    return SecurityUtil.userHasEntitlement(FS_FULL_ENTITLEMENT);
  }

  /**
   * Replaces the security manager of the supplied <code>Context</code> with a
   * <code>FileSystemGrantAllSecurityManager</code> if the calling user has the required entitlement
   *
   * @param xCtx the <code>Context</code> to augment
   * @return true if the <code>Context</code> was augmented, false otherwise
   */
  public static boolean augmentXyContextWithFSViewEntitlement(Context xCtx) {
    if (hasFSViewEntitlement()) {
      // View access installs the grant-all security manager. Full access uses the default override
      // instead.
      BridelinContextUtil.overrideSecurityManager(xCtx, FileSystemGrantAllSecurityManager.getInstance());
      return true;
    }
    return false;
  }

  public static boolean augmentXyContextWithFSFullEntitlement(Context xCtx) {
    if (SecurityUtil.userHasEntitlement(FS_FULL_ENTITLEMENT)) {
      BridelinContextUtil.overrideSecurityManager(xCtx);
      return true;
    }
    return false;
  }

  public static FileSystemEntry loadFSE(String location, Context ctx) throws KeyNotFoundException {
    // The trailing slash is stripped so that "/a/b/" and "/a/b" load the same entry.
    location = FileSystemUtil.stripTrailingSlash(location);
    FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);
    // A FileSystemNullResource is treated the same as a missing entry.
    if (fse == null || fse instanceof FileSystemNullResource) {
      String message = BundleManagerFactory.getInstance().getBundle("cs_errors")
              .getString("INVALID_OR_UNREADABLE_RESOURCE", location);
      throw new KeyNotFoundException(message);
    }
    return fse;
  }

  /**
   * Loads a <code>FileSystemEntry</code> while augmenting the calling user's <code>Context</code>'s security manager
   * with a <code>FileSystemGrantAllSecurityManager</code> if the calling user has the required entitlement
   *
   * @param location the location of the <code>FileSystemEntry</code> to be loaded
   * @param xCtx     the <code>Context</code>
   * @return the <code>FileSystemEntry</code>
   * @throws KeyNotFoundException if the entry cannot be found or is not readable
   * @throws BridelinException      if checking whether the entry is readable fails
   */
  public static FileSystemEntry loadFSEWithViewEntitlement(String location, Context xCtx)
          throws KeyNotFoundException, BridelinException {
    augmentXyContextWithFSViewEntitlement(xCtx);
    FileSystemEntry fse = loadFSE(location, xCtx);
    // An entry that exists but is not readable through this context is reported as not found.
    if (fse == null || !xCtx.isEntryReadable(fse)) {
      throw new KeyNotFoundException("Specified resource could not be loaded.");
    }
    return fse;
  }

  public static FileSystemEntry loadFSE(Resource resource, Context ctx) throws KeyNotFoundException {
    try {
      // Only the security manager is restored here. Releasing ctx is left to the caller, who owns
      // it.
      BridelinContextUtil.overrideSecurityManager(ctx);
      return loadFSE(resource.getPermanentId(), ctx);
    } finally {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Writes the provided BbFile to the given stream.  If you aren't sure if the file is local,
   * you should use this method.
   *
   * @param file The bb file to write to the stream
   * @param os   The OutputStream to write to
   * @throws PersistenceException Thrown when there is an error writing to the stream.
   */
  public static void writeToStream(BbFile file, OutputStream os) throws PersistenceException {
    Context ctx = null;
    InputStream s = null;
    try {
      // Local files are read directly, with no Bridelin context. In that case ctx remains null.
      if (file.isLocal()) {
        // local file: copy its contents directly
        s = file.getContents();
        IOUtil.writeInputStreamToOutputStream(s, os);
      } else {
        // otherwise load the file system entry by the file's path
        ctx = BridelinContextUtil.getContext();
        BridelinContextUtil.overrideSecurityManager(ctx);
        writeToStream((FileSystemFile) loadFSE(file.getPath(), ctx), os, false);
      }
    } catch (Exception e) {
      String msg = String.format("Failed to write to stream (%s)", file.getPath());
      throw new PersistenceException(msg, e);
    } finally {
      IOUtil.silentClose(s);
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Writes the provided ResourceFile to the given stream.
   *
   * @param file                 The ResourceFile to write to the stream
   * @param os                   The OutputStream to write to
   * @param recordBandwidthUsage Whether or not the bandwidth used to download the files should be recorded
   * @throws PersistenceException Thrown when there is an error writing to the stream.
   */
  public static void writeToStream(ResourceFile file, OutputStream os, boolean recordBandwidthUsage)
          throws PersistenceException {
    Context ctx = BridelinContextUtil.getContext();
    try {
      // loadFSE(Resource, Context) overrides and restores the security manager itself, so it is
      // not done here.
      writeToStream((FileSystemFile) loadFSE(file, ctx), os, recordBandwidthUsage);
    } catch (KeyNotFoundException | BridelinException e) {
      String msg = String.format("Failed to write to stream (%s)", file.getLocation());
      throw new PersistenceException(msg, e);
    } finally {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Writes the FileSystemFile to the given OutputStream, streaming 10240 bytes at a time.
   * <p/>
   * Also might store bandwidth used in Bridelin storage manager
   *
   * @param file                 The FileSystemFile
   * @param os                   The OutputStream to write <code>file</code> to
   * @param recordBandwidthUsage Whether or not the bandwidth used to download the files should be recorded
   * @throws BridelinException             If there is an error reading or writing from the file system whether
   *                                     a closed stream or bandwidth storage failed or other
   */
  public static void writeToStream(FileSystemFile file, OutputStream os, boolean recordBandwidthUsage)
          throws BridelinException {
    // When an older revision is being read, its own size is used rather than the entry size.
    long fileSize = file.getEntrySize();

    if (file.isRevisionable() && file.getLatestFileVersion() != file.getFileVersion()) {
      fileSize = file.getSizeOfFileVersion();
    }

    long bytesLeftToRead = fileSize;

    try {
      // Data is read in 10240-byte chunks starting at offset fileSize minus bytesLeftToRead. For
      // example, 25000 bytes are read as 10240, 10240 and 4520. A zero-size file reads nothing but
      // is still closed.
      while (bytesLeftToRead > 0) {
        file.getFileContentWithoutClosing(os,
                fileSize - bytesLeftToRead,
                Math.min(10240L,
                        bytesLeftToRead),
                false,
                recordBandwidthUsage,
                false);

        bytesLeftToRead -= 10240L;
      }
    } finally {
      // This runs even if a read fails, because the content is read with
      // getFileContentWithoutClosing.
      file.closeAfterReadContent();
    }
  }
}
