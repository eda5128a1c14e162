/*
 * Implements the content-system document manager on top of the Bridelin file-system API. Each
 * operation gets a Bridelin Context from BridelinContextUtil and resolves its string locations to
 * FileSystemEntry objects. It then creates, copies, moves, writes, lists or deletes, and wraps any
 * result as a ResourceFile or ResourceFolder proxy through the inherited getProxyInstance. Most
 * methods pair getContext with releaseContext in a finally block, and any security-manager
 * override is undone in the same finally; the copy and move paths commit on success and roll back
 * otherwise, and local-file uploads commit or roll back a CSContext around CSFileExporter. Name
 * clashes follow DuplicateFileHandling: Replace overwrites, Rename takes the next safe name,
 * ThrowError fails. Storage exceptions are translated into platform ones such as
 * KeyNotFoundException, PersistenceException, DuplicateFileException and DiskQuotaException.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.access.ObjectAvailableManager;
import blackboard.cms.apis.DirectoryStructure;
import blackboard.cms.apis.FileImport;
import blackboard.cms.filesystem.CSContext;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.data.ContentSystemFolder;
import blackboard.cms.platform.contentsystem.data.ContentSystemResourceURL;
import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.data.ResourceRequestCache;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.util.export.CSFileExporter;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.security.FileSystemGrantAllSecurityManager;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceSearch;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.DiskQuotaException;
import blackboard.platform.filesystem.DuplicateFileException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.export.FileExporterException;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.bb.api.storageServer.FileSystemBb;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.webui.BbWebuiUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Inherits getProxyInstance, getResourceInstance and resourceExists from ResourceLoader, which
 * every loader and writer here uses to turn raw file-system entries into resource proxies.
 */
public class DocumentManagerImpl extends ResourceLoader implements DocumentManagerEx
{
  /**
   * Maximum number of retries for remove
   * non-transactional attempts
   */
  private static int REMOVE_RETRY_COUNT = 3;

  /**
   * Creates child under parentLocation and returns it as a folder proxy. The trailing slash is
   * stripped first, so "a/b/" and "a/b" resolve to the same parent. KeyNotFoundException passes
   * through unchanged, every other failure becomes PersistenceException, and the context is
   * released on both paths.
   */
  public ResourceFolder createFolder(String parentLocation, String child) throws KeyNotFoundException, PersistenceException
  {
    FileSystemDirectory fsd = null;
    Context ctx = BridelinContextUtil.getContext();
    parentLocation = FileSystemUtil.stripTrailingSlash(parentLocation);

    try
    {
      // A null result means the parent could not be loaded and is reported as not found; the cast
      // assumes the parent is a directory.
      fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(parentLocation, ctx);

      if (fsd == null)
        throw new KeyNotFoundException("could not find parent: " + parentLocation);

      // The new folder is attributed to the current platform user's principal ID, converted by
      // BlackboardUser, rather than to the owner of the parent folder.
      CreateDirectoryData cdd = new CreateDirectoryData(
          BridelinContextUtil.getVirtualServer()
        , parentLocation
        , child
        , BlackboardUser.bbUserIdToBridelinPrincipalID(ContextManagerFactory.getInstance().getContext().getUser().getId())
      );

      // fsd is reused: it held the parent for the existence check and now holds the created child,
      // which is what gets wrapped and returned.
      fsd = FileSystem.createDirectory(cdd, ctx);
      return (ResourceFolder)getProxyInstance(ResourceFolder.class , new ContentSystemFolder(fsd));
    }
    catch (KeyNotFoundException knf)
    {
      // Rethrown as is, so the generic catch below does not rewrap a not-found parent as
      // PersistenceException.
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not create folder.", exc);
    }
    finally
    {
      // Runs on success and on every exception, so the context obtained at the top of the method
      // is always handed back.
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ResourceFolder loadFolder(String location) throws KeyNotFoundException, PersistenceException
  {
    // Resolves location to a folder proxy, with the same slash stripping, null check and exception
    // mapping as createFolder. A location naming a file fails the cast inside the try and is
    // therefore reported as PersistenceException.
    FileSystemDirectory fsd = null;
    Context ctx = BridelinContextUtil.getContext();
    location = FileSystemUtil.stripTrailingSlash(location);

    try
    {
      fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fsd == null)
        throw new KeyNotFoundException("could not find parent: " + location);

      return (ResourceFolder)getProxyInstance(ResourceFolder.class , new ContentSystemFolder(fsd));
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not create folder.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ResourceFile createFile(String location, String name, InputStream iStream, DuplicateFileHandling fCondition)
  throws KeyNotFoundException, PersistenceException
  {
    // Stores the stream's bytes as the new file's content.
    return this.createFile(location, name, iStream, fCondition, false);
  }

  /** {@inheritDoc} */
  @Override
  public ResourceFile createFileFromTemporaryReference(String location, String name, InputStream iStream, DuplicateFileHandling fCondition)
  throws KeyNotFoundException, PersistenceException
  {
    // The stream is not file content here: the private createFile passes fromTempReference on, and
    // the writer then reads the stream as a UTF-8 content-reference string.
    return this.createFile(location, name, iStream, fCondition, true);
  }

  /**
   * Creates a file in the content system, either from the stream contents
   * or from a temporary content reference read from the stream.
   */
  private ResourceFile createFile(String location, String name, InputStream iStream, DuplicateFileHandling fCondition, boolean fromTempReference)
  throws KeyNotFoundException, PersistenceException
  {
    // Resolves the parent, writes the file according to fCondition, and reloads the stored entry
    // from the ID URL the writer returns. The proxy therefore reflects what was actually stored,
    // including a name chosen by Rename.
    FileSystemDirectory fsd = null;
    FileSystemFile fsf = null;
    Context ctx = BridelinContextUtil.getContext();
    location = FileSystemUtil.stripTrailingSlash(location);

    try
    {
      fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fsd == null)
        throw new KeyNotFoundException("could not find parent: " + location);

      // Used only as a fallback owner: the single-file writer replaces it with the current user's
      // principal whenever a user is present.
      String defaultOwner = fsd.getEntryOwnerPrincipalID();
      // Builds the full target path from the stripped location, so a single separator joins the
      // two parts; for example "a/b" and "x.txt" give "a/b/x.txt".
      StringBuilder sb = new StringBuilder();
        sb.append(location);
        sb.append("/");
        sb.append(name);

      // Filled by whichever switch branch runs; each branch yields the Bridelin ID URL of the
      // stored file, which is looked up again below.
      String bridelinIdUrlOfNewFile = "";

      // Handle the different duplicate file conditions -
      switch(fCondition) {
        case Replace:
          // Replace writes into the request's own context with overwrite true, so an existing file
          // of the same name is replaced.
          bridelinIdUrlOfNewFile = writeToContentSystem(ctx, sb.toString(), iStream, true, defaultOwner, fromTempReference);
          break;
        case Rename:
          // Write to a local temp file first, then upload it with automatic rename.
          File tmpDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
          try
          {
            // The name is encoded before being used as a local file name; the unencoded name is
            // still what the upload passes as the content-system name.
            File tmpFile = new File(tmpDir, FileUtil.encodeFileName(name));
            FileUtil.writeStreamToFile(iStream, tmpFile);
            // Rename goes through the local-file writer, which picks the next safe name and
            // exports with its own Bridelin context and CSContext rather than ctx. Only the first
            // URL in the returned list is used.
            List<String> bridelinIdUrlList = writeToContentSystemWithAutomaticRename(tmpFile, location, name, fromTempReference);
            bridelinIdUrlOfNewFile = bridelinIdUrlList.get(0);
          }
          finally
          {
            // Each call gets its own temp directory, which is removed once the upload returns or fails.
            FileUtil.delete(tmpDir);
          }
          break;
        case ThrowError:
          // ThrowError writes with overwrite false; a clash comes back as DuplicateFileException
          // and ends, through the generic catch, as PersistenceException.
          bridelinIdUrlOfNewFile = writeToContentSystem(ctx, sb.toString(), iStream, false, defaultOwner, fromTempReference);
          break;
      }

      // The new entry is found through its ID URL rather than through location/name, because under
      // Rename the stored name can differ from name.
      fsf = (FileSystemFile)BridelinFileSystemUtil.findFileSystemEntryByRequest(bridelinIdUrlOfNewFile, ctx);
      return (ResourceFile)getProxyInstance(ResourceFile.class , new ContentSystemFile(fsf));
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not create file.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ResourceFile loadFile(String location) throws KeyNotFoundException, PersistenceException
  {
    // Loads through internalGetDocument, so the request cache and the trusted-course fallback both
    // apply. That helper returns null instead of throwing for missing or inaccessible entries, and
    // the null is turned into KeyNotFoundException here.
    Context ctx = null;
    location = FileSystemUtil.stripTrailingSlash(location);

    ctx = BridelinContextUtil.getContext();

    try
    {
      Resource file = internalGetDocument(location, ctx);
      if(file == null)
        throw new KeyNotFoundException("could not find resource: " + location);

      // A folder at the location is rejected with IllegalArgumentException, which the catch below
      // lets through together with KeyNotFoundException instead of wrapping it.
      if(!(file instanceof ResourceFile))
        throw new IllegalArgumentException("The given location was a directory, unable to loadFile: " + location);

      return (ResourceFile)file;
    }
    catch (IllegalArgumentException | KeyNotFoundException knownException)
    {
      throw knownException;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not load resource.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Switches revision tracking on or off for one file. Missing entries and folders both raise
   * KeyNotFoundException with the localized INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT message, and
   * other failures become PersistenceException.
   */
  public void enableFileVersions(String location, boolean enable)
    throws KeyNotFoundException, PersistenceException
  {
    FileSystemEntry fse = null;
    Context ctx = BridelinContextUtil.getContext();
    location = FileSystemUtil.stripTrailingSlash(location);
    try
    {
      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      // The same test covers both a null lookup result and an entry that exists but is a
      // directory.
      if (fse == null || !(fse instanceof FileSystemFile))
      {
        String message = BundleManagerFactory.getInstance()
                                .getBundle("cs_errors")
                                .getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", location);
        throw new KeyNotFoundException(message);
      }

      FileSystemFile fsf = (FileSystemFile)fse;
      fsf.setFileRevisionable(enable);
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not load resource.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Implement copy as defined in the DocumentManager interface.
   */
  public String copy(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition)
    throws KeyNotFoundException, PersistenceException
  {
    // The copy keeps the source's base name; doCopy may still change it under Rename.
    return doCopy(sourceLocation, targetLocation, FileSystemUtil.getBaseName(sourceLocation), fCondition);
  }

  /**
   * Cover for {@link #copy(String, String, DuplicateFileHandling)}
   */
  public String copy(final String sourceLocation, final String targetLocation, final String targetName,
                     final DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException
  {
    // Lets the caller give the copy a new name in the target folder; fCondition still decides what
    // happens on a clash.
    return doCopy(sourceLocation, targetLocation, targetName, fCondition);
  }

  /**
   * Copies the entry at sourceLocation into targetLocation as fileName and returns the new entry's
   * Bridelin ID URL. The copy is committed on success and rolled back on any failure.
   */
  private String doCopy(String sourceLocation, String targetLocation, String fileName, DuplicateFileHandling fCondition)
    throws KeyNotFoundException, PersistenceException
  {
    // Copies one entry and returns the Bridelin ID URL of the copy. The context is committed only
    // after the copy succeeds. On any earlier exit, including a KeyNotFoundException for a missing
    // source, the finally block rolls the context back.
    FileSystemEntry newFse = null;
    FileSystemEntry fse = null;
    Context ctx = null;
    // Set only after commitContext returns, so an exception thrown by the commit itself also leads
    // to a rollback.
    boolean contextCommitSucceed = false;
    String returnLocation = null;
    sourceLocation = FileSystemUtil.stripTrailingSlash(sourceLocation);
    targetLocation = FileSystemUtil.stripTrailingSlash(targetLocation);

    try
    {
      ctx = BridelinContextUtil.getContext();
      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(sourceLocation, ctx);

      if (fse == null)
        throw new KeyNotFoundException("could not find sourceLocation: " + sourceLocation);

      // Fixed principal used when the request has no user context, so anonymous copies still get
      // an owner; otherwise the current user owns the copy.
      String principalId = "NO_USER@PUBLIC";
      if(ContextManagerFactory.getInstance().getContext().hasUserContext())
      {
        principalId = BlackboardUser.bbUserIdToBridelinPrincipalID(ContextManagerFactory.getInstance().getContext().getUser().getId());
      }

      boolean overwrite = false;

      // Replace sets overwrite, Rename swaps fileName for the next safe name in the target, and
      // ThrowError leaves both alone so a clash fails inside the copy call.
      switch(fCondition)
      {
        case Replace:
          overwrite = true;
          break;
        case Rename:
          fileName = BridelinFileSystemUtil.getNextSafeFileName(targetLocation, fileName, ctx);
          break;
      }

      // A directory with a non-zero total size is copied file by file through
      // CommonDocumentManager.copyResourceFiles. Files and zero-size directories are copied by a
      // single copyToLocal call.
      if (fse instanceof FileSystemDirectory && ((FileSystemDirectory)fse).getTotalSize() != 0)
      {
        // For the recursive copy the target becomes the new folder's own full location, built from
        // targetLocation and fileName (for example "a/b" and "c" for a folder "a/b/c"), rather
        // than its parent.
        targetLocation = ResourceUtil.normalizeResourceLocation(new String[]{ targetLocation, fileName });
        newFse = CommonDocumentManager.copyResourceFiles(
          ctx
          , fse.getEntryID()
          , fse.getName()
          , targetLocation
          , principalId
          , overwrite);
      }
      else
      {
        newFse = fse.copyToLocal(
          -1
          , BridelinContextUtil.getVirtualServer()
          , targetLocation
          , fileName
          , principalId
          , overwrite
        );
      }

      // The URL is read from the new entry before the commit but returned only once the commit has
      // succeeded.
      returnLocation = BbWebuiUtil.getBridelinIdUrl(newFse);
      ctx.commitContext();
      contextCommitSucceed = true;

    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception e)
    {
      Exception exc = e;
      // A quota failure is first wrapped in a localized DiskQuotaException, so callers find it as
      // the cause of the PersistenceException.
      if (exc instanceof QuotaExceededException)
      {
        String msg = LocalizationUtil.getBundleString("cs_errors", "QUOTA_EXCEEDED_ERROR");
        exc = new DiskQuotaException(msg, exc);
      }
      throw new PersistenceException("Could not copy contents.", exc);
    }
    finally
    {
      if (!contextCommitSucceed)
      {
        try
        {
          // Any rollback failure is swallowed so that it cannot replace the exception already
          // being thrown.
          ctx.rollbackContext();
        }
        catch (BridelinException ignored)
        {
        }
      }
    }
    return returnLocation;
  }

  public void move(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition)
  throws KeyNotFoundException, PersistenceException
  {
    // Plain move: no security override, and the target folder must already exist.
    this.move(sourceLocation, targetLocation, fCondition, false, false);
  }

  /** {@inheritDoc} */
  @Override
  public void move(String sourceLocation, String targetLocation, DuplicateFileHandling fCondition, boolean overrideSecurityManager)
  throws KeyNotFoundException, PersistenceException
  {
    // Lets callers move with the security manager overridden; the target folder is still not
    // created.
    this.move(sourceLocation, targetLocation, fCondition, overrideSecurityManager, false);
  }

  /**
   * We check the source location exists and load it.  Then we load (or, if
   * requested, create) the target location and move the source entry using a
   * FileSystem move operation.  The handling condition is used to determine whether
   * the new file should overwrite an existing file of the same name.
   * We override the security manager if requested but we don't commit the 
   * context until the move is complete.
   */
  public void move(String sourceLocation, String targetLocation,
    DuplicateFileHandling fCondition, boolean overrideSecurityManager, boolean createTargetFolderWithRetry)
    throws KeyNotFoundException, PersistenceException
  {
    // The same context serves the source lookup, the target lookup, the move and the commit, so a
    // failure anywhere rolls back the whole move.
    FileSystemEntry fse = null;
    Context ctx = null;
    boolean contextCommitSucceed = false;
    sourceLocation = FileSystemUtil.stripTrailingSlash(sourceLocation);
    targetLocation = FileSystemUtil.stripTrailingSlash(targetLocation);

    try
    {
      ctx = BridelinContextUtil.getContext();

      // The override is applied before any lookup, so the source and target are resolved with
      // elevated access. The finally block undoes it only after the rollback attempt.
      if (overrideSecurityManager)
        BridelinContextUtil.overrideSecurityManager(ctx);

      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(sourceLocation, ctx);

      if (fse == null)
        throw new KeyNotFoundException("could not find sourceLocation "+ sourceLocation);

      FileSystemDirectory tgtObj = null;
      // The target folder is found or created (after the course home directory, when a course
      // context exists) only when creation was requested and the mode is Rename or Replace.
      // ThrowError always takes the load below.
      if (createTargetFolderWithRetry
        && (IDocumentManager.DuplicateFileHandling.Rename == fCondition
          || IDocumentManager.DuplicateFileHandling.Replace == fCondition ))
      {
        tgtObj = findOrCreateDirectoryWithRetry(targetLocation, ctx);
      }
      else
      {
        // The cast assumes a directory; a null result is allowed here and is handled under
        // ThrowError.
        tgtObj = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(targetLocation, ctx);
      }

      String fileName = FileSystemUtil.getBaseName(sourceLocation);
      boolean overwrite = false;

      switch(fCondition)
      {
        case Replace:
          overwrite = true;
          break;
        case Rename:
          fileName = BridelinFileSystemUtil.getNextSafeFileName(targetLocation, fileName, ctx);
          break;
        case ThrowError:
          // With ThrowError and no directory at targetLocation, targetLocation is read as a full
          // file path. For "a/b/new.txt", "a/b" is loaded and, if it exists, the entry moves there
          // as "new.txt".
          if (null == tgtObj)
          {
            // targetLocation can be the given directory OR the full-path file name.
            String targetParentName = FileSystemUtil.getParentFullName(targetLocation);
            tgtObj = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(targetParentName, ctx);

            if (null != tgtObj)
            {
              fileName = FileSystemUtil.getBaseName(targetLocation);
              targetLocation = targetParentName;
            }
          }
          break;
      }

      // Moving a folder into a target directory that has a non-zero size or at least one entry is
      // done file by file into targetLocation/fileName, followed by removal of the emptied source.
      // Every other case is one storage move.
      if (sourceIsFolderAndTargetNotEmpty(fse,tgtObj))
      {
        targetLocation = ResourceUtil.normalizeResourceLocation(new String[]{ targetLocation, fileName });
        String entryID = fse.getEntryID();

        CommonDocumentManager.moveResourceFiles(
          ctx
          , entryID
          , fse.getName()
          , targetLocation
          , overwrite
        );

        // The source folder is removed by its entry ID through remove, which also deletes the
        // folder's resource links.
        remove(entryID);
      }
      else
      {
        fse.move(targetLocation, fileName, overwrite);
      }
 
      // Reached only after the move and any source removal have finished; before this point the
      // finally block rolls back.
      ctx.commitContext();
      contextCommitSucceed = true;
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not move contents.", exc);
    }
    finally
    {
      if (!contextCommitSucceed)
      {
        try
        {
          ctx.rollbackContext();
        }
        catch (Exception ignored)
        {
        }
      }

      // Restores the security manager only when this call overrode it, and only after the rollback
      // attempt.
      if (overrideSecurityManager)
        BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Returns true if the source is a folder AND (targetDirectory totalSize is not zero
   * OR numberOfEntriesContained is more than zero)
   */
  private boolean sourceIsFolderAndTargetNotEmpty(FileSystemEntry source, FileSystemDirectory target)
    throws BridelinException
  {
    // Short-circuits, so the target's size and entry count are read only when the source is a
    // directory.
    return source instanceof FileSystemDirectory
      && (target.getTotalSize() != 0 || target.getNumberOfEntriesContained(1, false) > 0);
  }
  
  /** {@inheritDoc} */
  @Override
  public Resource getDocumentWithAdminContext(String location)
  {
    // Looks up the document with the security manager overridden, so entries the request user
    // cannot read can still be returned. Like getDocument it yields null, not an exception, when
    // the lookup fails.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(ctx); 
      return internalGetDocument(location, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public Resource getDocument(String location)
  {
    // Same lookup under the request's own permissions, including the request cache and the
    // trusted-course fallback; returns null when the entry is missing or cannot be loaded.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      return internalGetDocument(location, ctx);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Resource> getDocumentListing(String location, SearchDepth searchDepth)
    throws FileSystemException
  {
    // Lists a folder at the requested depth. A file location is rejected with FileSystemException,
    // which passes through unchanged like any other FileSystemException; every other failure is
    // wrapped as "Entry cannot be accessed."
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);

      if (fse instanceof FileSystemFile)
        throw new FileSystemException("Only folder location are valid for this operation.");

      // getResources chooses between the eager array listings and the streaming processor
      // according to searchDepth.
      return getResources(searchDepth, ctx, (FileSystemDirectory)fse);
    }
    catch (FileSystemException fsExc)
    {
      throw fsExc;
    }
    catch (Exception exc)
    {
      throw new FileSystemException("Entry cannot be accessed.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }

  }

  /**
   * Extension of the File System Entry processor so we can
   * wrap FSEs in Resources at the source. This makes for a nicer interface
   * since the user doesn't need to deal with the FSE wrapped in the result.
   */
  private class DocumentManagerFileSystemEntryProcessor extends FileSystemEntryProcessor
  {
    /**
     * Filled in the order the traversal calls process; getDocList hands back this same list rather
     * than a copy.
     */
    private List<Resource> _docList = new ArrayList<Resource>();
    @Override
    public void process(FileSystemEntry entry)
    {
      // Directories become ResourceFolder proxies and every other entry a ResourceFile proxy, the
      // same rule convertToResourceList applies to arrays.
      if (entry instanceof FileSystemDirectory)
      {
        _docList.add(
            (ResourceFolder)getProxyInstance(ResourceFolder.class , new ContentSystemFolder(entry)));
      }
      else
      {
        _docList.add(
            (ResourceFile)getProxyInstance(ResourceFile.class , new ContentSystemFile(entry)));
      }
    }

    public List<Resource> getDocList()
    {
      return _docList;
    }
  }

  /**
   * Eager counterpart of the processor: converts an already fetched array in order, folders to
   * ResourceFolder and everything else to ResourceFile. An empty array gives an empty list.
   */
  private List<Resource> convertToResourceList(FileSystemEntry[] entryList)
  {
    List<Resource> docList = new ArrayList<Resource>();

    for (FileSystemEntry entry : entryList)
    {
      if(entry instanceof FileSystemDirectory)
      {
        docList.add((ResourceFolder)getProxyInstance(ResourceFolder.class , new ContentSystemFolder(entry)));
      }
      else
      {
        docList.add((ResourceFile)getProxyInstance(ResourceFile.class , new ContentSystemFile(entry)));
      }
    }

    return docList;
  }

  /**
   * Copies by way of the local disk: the source is downloaded into a fresh temp directory, then
   * streamed back in as destinationFolder/fileName with the given overwrite flag. The returned URL
   * is not kept.
   */
  public void copy(String sourceFile, String destinationFolder, boolean overwrite)
  throws FileSystemException
  {
    String  fileName        = FileUtil.getFileName(sourceFile);
    // writeToLocalTempDir creates a unique directory for this call; deleting the file's parent in
    // the finally below removes both the file and that directory.
    File    tempFile        = writeToLocalTempDir(sourceFile, fileName);

    StringBuilder fileDestination = new StringBuilder();
      fileDestination.append(destinationFolder);
      fileDestination.append("/");
      fileDestination.append(fileName);

    try
    {
      FileInputStream is = new FileInputStream(tempFile);
      try
      {
        writeToContentSystem(fileDestination.toString(), is, overwrite);
      }
      finally
      {
        // The input stream is closed before the finally below deletes the temp directory that
        // holds the file.
        IOUtil.silentClose(is);
      }
    }
    catch (IOException exc)
    {
      throw new FileSystemException("copy failed", exc);
    }
    finally
    {
      // Runs whether or not the upload succeeded. A failure inside writeToLocalTempDir happens
      // before this try, so that case does not reach this cleanup.
      FileUtil.delete(tempFile.getParentFile());
    }
  }

  /**
   * Returns the immediate children number of the home directory of a course
   * @param courseId
   * the course identifier.
   * @param isCourse
   * true if courseId is a course Id false if it is organizationId
   * @return
   * @throws PersistenceException
   */
  public int getCourseHomeDirImmediateChildNum(String courseId, boolean isCourse) throws PersistenceException
  {
    // Returns 0 when the course or organization has no default home directory or when its path
    // does not exist. Otherwise it counts only the immediate children readable by the request;
    // storage and file-system errors become PersistenceException.
    int childNum = 0;
    String homeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().
                     getDefaultHomeDirectory(courseId, isCourse);

    if (homeDir != null)
    {
      Context ctx = null;
      try
      {
        ctx = BridelinContextUtil.getContext();
        FileSystemDirectory fsd =
          (FileSystemDirectory)BridelinFileSystemUtil.findFileSystemEntryByRequest(homeDir, ctx);
        childNum = fsd.getNumberReadableImmediateChildren();
      }
      catch(FailedToFindException ex)
      {
        //No job if no such path
        return 0;
      }
      catch(BridelinException xe)
      {
        throw new PersistenceException("Problem getting the number of immediate children of the home directory for the course"
            , xe);
      }
      catch(FileSystemException fs)
      {
        throw new PersistenceException("Problem getting the number of immediate children of the home directory for the course"
            , fs);
      }
      finally
      {
        BridelinContextUtil.releaseContext(ctx);
      }
    }

    return childNum;
  }

  /**
   * Finds or creates the course root directory.
   *
   * @param crs
   * @throws FileSystemException
   */
  @Override
  public ResourceFolder findOrCreateCourseHomeDirectory(Course crs) throws FileSystemException
  {
    // Creates, or finds, the course root directory with the security manager overridden, so the
    // user's own rights do not block it. A PlugInException is wrapped as FileSystemException.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemDirectory courseHomeDir =  BridelinSetup.createCourseRootDirectory(
          BridelinData.getVirtualServer(),
          crs,
          ctx);

      return  (ResourceFolder)getProxyInstance(ResourceFolder.class ,
          new ContentSystemFolder(courseHomeDir));
    }
    catch (PlugInException pex)
    {
      throw new FileSystemException(pex);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Opens target for writing, which truncates any existing file, and streams the stored file into
   * it. Any failure, including a missing source or a folder, becomes FileSystemException; the
   * local stream is closed either way.
   */
  public void writeToLocalFileSystem(String source, File target)
  throws FileSystemException
  {
    FileOutputStream fileOs = null;
    try
    {
      fileOs = new FileOutputStream(target);
      writeToLocalOutputStream(source, fileOs);
    }
    catch (Exception exc)
    {
      throw new FileSystemException("BridelinFilePersister failure", exc);
    }
    finally
    {
      IOUtil.silentClose(fileOs);
    }
  }

  /**
   * Enable Request level caching for resources if it is not already enabled.
   */
  public void enableRequestCache()
  {
    // Turns on the ResourceRequestCache that internalGetDocument reads before querying storage and
    // fills after a successful load.
    ResourceRequestCache.enableRequestCache();
  }

  /**
   * Writes the stored file's content-reference string, encoded as UTF-8, into target instead of
   * the file's bytes. This is the form that the temporary-reference create and write paths read
   * back. A folder at source is rejected inside the action, and every failure becomes
   * FileSystemException.
   */
  public void writeTemporaryReferenceToLocalFileSystem(String source, File target)
  throws FileSystemException
  {
    try
    {
      String tempReference = BridelinContextExecutor.execute((BridelinContextAction<String>) ctx ->
      {
        FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(source, ctx);
        if (!(fse instanceof FileSystemFile))
        {
          throw new Exception("Expected a FileSystemFile, but received a folder: " + source);
        }

        return FileSystemBb.getFileContentReference((FileSystemFile)fse);
      });

      // Files.write creates target or truncates an existing file before writing the reference.
      Files.write(target.toPath(), tempReference.getBytes("UTF-8"));

    }
    catch(Exception exc)
    {
      throw new FileSystemException("BridelinFilePersister failure", exc);
    }
  }

  @Override
  public File writeToLocalTempDir(String source, String targetFileName)
  throws FileSystemException
  {
    // Each call gets a new unique temp directory. The caller owns both the returned file and its
    // parent directory and must delete them, as copy(String, String, boolean) does.
    File tempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
    File tempFile = new File(tempDir, FileUtil.encodeFileName(targetFileName));
    writeToLocalFileSystem(source, tempFile);
    return tempFile;
  }

  /** {@inheritDoc} */
  @Override
  public void writeToLocalOutputStream(String source, OutputStream os)
  throws FileSystemException
  {
    // Streams a stored file into the caller's OutputStream. The stream is not closed here;
    // writeToLocalFileSystem closes the one it opened. A folder, a missing entry and every other
    // failure all surface as FileSystemException.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(source, ctx);

      if (!(fse instanceof FileSystemFile))
        throw new Exception("File not returned");

      FileSystemEntryUtil.writeToStream((FileSystemFile)fse, os, false);
    }
    catch (Exception exc)
    {
      throw new FileSystemException("BridelinFilePersister failure", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String writeToContentSystem(String location, InputStream source, boolean overwrite)
  throws FileSystemException
  {
    // Public stream writer: uses a fresh context, no fallback owner and the stream's raw bytes,
    // and returns the new file's Bridelin ID URL.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      return writeToContentSystem(ctx, location, source, overwrite, null, false);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Single-file writer shared by createFile and the public stream overload. It enforces the
   * content-area rule for location, takes name and MIME type from the base name, and sets the
   * owner to the current user, or else to fallbackOwnerPrincipalId, which may be null. The file is
   * then created from the stream's bytes or from a content-reference string read from the stream.
   */
  private String writeToContentSystem(Context ctx, String location, InputStream source, boolean overwrite, String fallbackOwnerPrincipalId, boolean fromTemporaryReference)
  throws FileSystemException
  {
    try
    {
      String parent = FileSystemUtil.getParentFullName(location);

      // The check uses the full file location, while the localized refusal message names the
      // parent folder.
      if (!ContentAreaUtil.canAddContentToContentArea(location))
      {
        String msg = BundleManagerFactory.getInstance().getBundle("cs_errors").getString("NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA_FOR_LOCAL_FILE_UPLOAD", new String[]{parent});
        throw new FileSystemException(msg);
      }

      String name = FileSystemUtil.getBaseName(location);
      // The MIME type comes from the file name alone, not from the stream's contents.
      String mimeType = FileImport.getMimeType(name);
      String ownerID = fallbackOwnerPrincipalId;
      User user = ContextManagerFactory.getInstance().getContext().getUser();

      if (user != null)
      {
        ownerID = BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());
      }

      FileSystemFile fsf ;

      if (fromTemporaryReference)
      {
        // The whole stream is read as one UTF-8 string; CreateFileData gets null as its data
        // stream, and the file is created from that reference through FileSystemBb.
        String tempReference = IOUtils.toString(source, "UTF-8");
        CreateFileData fileData = new CreateFileData(
            BridelinContextUtil.getVirtualServer(),
            parent,
            name,
            mimeType,
            ownerID,
            null
            );
        // With overwrite false an existing entry makes the create fail with
        // DuplicateEntryException, which the catch below turns into DuplicateFileException.
        fileData.setOverwriteFlag(overwrite);

        fsf = FileSystemBb.createFileFromContentReference(fileData, tempReference, ctx);
      }
      else
      {
        CreateFileData cfd = new CreateFileData(
            BridelinContextUtil.getVirtualServer(),
            parent,
            name,
            mimeType,
            ownerID,
            source);

        cfd.setOverwriteFlag(overwrite);
        fsf = FileSystem.createFile(cfd, ctx);
      }

      return BbWebuiUtil.getBridelinIdUrl(fsf);
    }
    catch (DuplicateEntryException de)
    {
      String msg = LocalizationUtil.getBundleString("cs_errors", "error.duplicate.name");
      throw new DuplicateFileException(msg, de);
    }
    catch (QuotaExceededException qee)
    {
      String msg = LocalizationUtil.getBundleString("cs_errors", "QUOTA_EXCEEDED_ERROR");
      throw new DiskQuotaException(msg, qee);
    }
    catch (Exception exc)
    {
      // FileSystemException, including the content-area refusal above, passes through; anything
      // else is wrapped with the localized conversion-error message.
      if (exc instanceof FileSystemException)
        throw (FileSystemException)exc;

      String msg = LocalizationUtil.getBundleString("cs_errors", "error.local.conversion");
      throw new FileSystemException(msg, exc);
    }
  }

  public List<String> writeToContentSystem(
    File fileToCopy
    , String destinationDirectory
    , boolean overwrite
  )
  throws FileSystemException
  {
    // Keeps the local file's own name as the destination name.
    return writeToContentSystem(fileToCopy, destinationDirectory, fileToCopy.getName(), overwrite);
  }

  public List<String> writeToContentSystem(
    File fileToCopy
    , String destinationDirectory
    , String destinationFileName
    , boolean overwrite
  )
  throws FileSystemException
  {
    // Uploads the file's bytes, not a temporary reference.
    return writeToContentSystem(fileToCopy, destinationDirectory, destinationFileName, overwrite, false);
  }

  public List<String> writeToContentSystem(
    File fileToCopy
    , String destinationDirectory
    , String destinationFileName
    , boolean overwrite
    , boolean fromTempReference
  )
  throws FileSystemException
  {
    // Exports a local file through CSFileExporter inside a CSContext and returns the exporter's
    // list of content-system URLs. The CSContext is committed on success and rolled back in
    // finally otherwise.
    CSFileExporter csFileExporter = new CSFileExporter();
    CSContext csCtx = null;
    // Starts true and is cleared only after the commit, so every exception path, including one
    // thrown by commit, triggers the rollback.
    boolean failure = true;
    try
    {
      csCtx = CSContext.getContext();
      List<String> fileList;
      if(fromTempReference)
      {
        // With fromTempReference the exporter's temporary-reference method is used, so fileToCopy
        // is handled as a reference to existing content rather than as content.
        fileList = csFileExporter.exportFromTempReferences(csCtx, destinationDirectory, destinationFileName,
            fileToCopy, overwrite);
      }
      else
      {
        fileList = csFileExporter.export(csCtx, destinationDirectory, destinationFileName,
            fileToCopy, overwrite);
      }

      csCtx.commit();
      failure = false;
      return fileList;
    }
    catch (FileExporterException e)
    {
      String msg = LocalizationUtil.getBundleString("cs_errors", "error.duplicate.name");
      // Only the DuplicateFile type gets the localized duplicate message; other exporter failures
      // keep the exporter's message and its cause.
      if(e.getType().equals(FileExporterException.Type.DuplicateFile))
        throw  new DuplicateFileException(msg, e.getCause());
      else
        throw new FileSystemException(e.getMessage(), e.getCause());
    }
    catch (Exception e)
    {
      // Other failures are sorted by their cause: a DuplicateEntryException or
      // QuotaExceededException cause becomes DuplicateFileException or DiskQuotaException.
      // Anything else becomes a FileSystemException carrying the outer message, with the cause
      // rather than the outer exception attached.
      Throwable t = e.getCause();
      String msg = null;
      if(t instanceof DuplicateEntryException)
      {
        msg = LocalizationUtil.getBundleString("cs_errors", "error.duplicate.name");
        throw new DuplicateFileException(msg, t);
      }
      else if(t instanceof QuotaExceededException)
      {
        msg = LocalizationUtil.getBundleString("cs_errors", "QUOTA_EXCEEDED_ERROR");
        throw new DiskQuotaException(msg, t);
      }
      else
      {
        msg = e.getMessage();
        throw new FileSystemException(msg, t);
      }
    }
    finally
    {
      if(csCtx != null && failure)
      {
        csCtx.rollback();
      }
    }
  }

  public String writeCourseResourceToContentSystem(Course   course,
                                                   String   location,
                                                   BbFile   fileToCopy,
                                                   boolean  overwrite)
    throws PersistenceException
  {
    // Delegates with allowRename false, so overwriting an existing file requires the new content
    // to have the same MIME type.
    return writeCourseResourceToContentSystem(course, location, fileToCopy, overwrite, false);
  }

  public String writeCourseResourceToContentSystem(Course course, String location, BbFile fileToCopy
    , boolean overwrite, boolean allowRename) throws PersistenceException
  {
    // Writes fileToCopy at location for a course. If location is a file, that file is overwritten,
    // and with allowRename it is first renamed and retyped. If location is a directory, a new file
    // is written inside it. Readability, writability and the course link are checked before
    // anything is written.
    Context ctx = null;
    InputStream stream = null;
    boolean overridesSecurity = false;

    try
    {
      ctx = BridelinContextUtil.getContext();
      // Records whether the context was elevated, either here by the full file-system entitlement
      // or below for private session storage, so finally restores the security manager only when
      // one of those overrides happened.
      overridesSecurity = FileSystemEntryUtil.augmentXyContextWithFSFullEntitlement(ctx);

      // Allow FileSystem entitlement holders to write files to user's private Temporary area.
      if(!overridesSecurity && ResourceUtil.inPrivateSessionStorage(fileToCopy.getPath()))
      {
        // Allow any request-bb user to read temporary (aka private session storage) resources.
        // This allows for uploaded files to be linked to course documents before committing.
        BridelinContextUtil.overrideSecurityManager(ctx);
        overridesSecurity = true;
      }

      FileSystemEntry fse = FileSystemEntryUtil.loadFSE(location, ctx);
      if (fse == null)
      {
        String message = BundleManagerFactory.getInstance()
            .getBundle("cs_errors")
            .getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", location);
        throw new KeyNotFoundException(message);
      }

      // An unreadable entry is reported as not found; a readable but unwritable one raises
      // AccessException with the ResourceWritePermission key.
      if(!ctx.isEntryReadable(fse))
        throw new KeyNotFoundException("Specified resource could not be loaded.");

      if(!ctx.isEntryWriteable(fse))
        throw new blackboard.platform.security.AccessException(
          "Access to the specified resource is not permitted.", "ResourceWritePermission");

      // Secure the resource link.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().assertCourseResourceLink(getResourceInstance(fse), course);

      String parent = FileSystemUtil.getParentFullName(location);
      String name = FileSystemUtil.getBaseName(location);
      // Prefers the BbFile's filename and falls back to the base name of its path; for example an
      // empty filename with path "dir/a.pdf" gives "a.pdf".
      String newName = StringUtil.isEmpty(fileToCopy.getFilename()) ? FileSystemUtil.getBaseName(fileToCopy.getPath()) : fileToCopy.getFilename();
      String mimeType = FileImport.getMimeType(fileToCopy.getPath());
      // The existing entry's creator stays the owner when a file is overwritten; for a directory
      // upload it is replaced by the current user when there is one.
      String ownerID = fse.getCreatedByPrincipalID();
      if(fse instanceof FileSystemFile)
      {
        FileSystemFile fsf = (FileSystemFile)fse;
        // Compares the stored MIME type with the one derived from fileToCopy's path.
        boolean mimeChanged = !fsf.getFileMimeType().equals(mimeType);

        // With allowRename the existing file is first moved to newName in the same folder, with no
        // overwrite so a clash fails, and its content type is updated; the write below then
        // targets the new name. Without it, a different MIME type raises IllegalArgumentException.
        if(allowRename)
        {
          // Update the File Name
          if(!name.equals(newName))
          {
            fsf.move(parent, newName, false);
            name = newName;
          }

          // Update the Mime-Type
          if(mimeChanged)
            fsf.setFileContentType(mimeType);
        }
        else if(!fsf.getFileMimeType().equals(mimeType))
          throw new IllegalArgumentException("Bridelin file can not be overwritten with a file of different MIME type.");
      }
      else if(fse instanceof FileSystemDirectory)
      {
        parent = location;
        name = fileToCopy.getFilename();
        if(StringUtil.isEmpty(name))
          name = fileToCopy.getPath().replaceAll(".*/", "");

        // Either permission to add to the content area or the REST API entitlement allows the upload.
        if(!ContentAreaUtil.canAddContentToContentArea(parent) && !SecurityUtil.userHasEntitlement("bbcms.cs.fileSystem.REST.FULL"))
        {
          String msg = BundleManagerFactory.getInstance().getBundle("cs_errors").getString("NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA_FOR_LOCAL_FILE_UPLOAD", new String[]{parent});
          throw new FileSystemException(msg);
        }

        User user = ContextManagerFactory.getInstance().getContext().getUser();
        if (user != null)
        {
          ownerID = BlackboardUser.bbUserIdToBridelinPrincipalID(user.getId());
        }
      }

      // finally write.
      if(fileToCopy.isLocal())
      {
        // A local BbFile is streamed into a new entry at parent/name; the stream is closed in
        // finally.
        stream = fileToCopy.getContents();
        CreateFileData cfd = new CreateFileData(
          BridelinContextUtil.getVirtualServer(),
          parent,
          name,
          mimeType,
          ownerID,
          stream);

        // For an existing file, overwrite must be true for the create at the same name to replace
        // it.
        cfd.setOverwriteFlag(overwrite);

        return BbWebuiUtil.getBridelinIdUrl(FileSystem.createFile(cfd, ctx));
      }
      else
      {
        // A non-local BbFile is treated as a content-system path and copied with doCopy into
        // parent as name; overwrite maps to Replace and false to ThrowError.
        return doCopy( fileToCopy.getPath()
                     , parent
                     , name
                     , overwrite ? DuplicateFileHandling.Replace : DuplicateFileHandling.ThrowError
            );
      }
    }
    catch(KeyNotFoundException | RuntimeException ae)
    {
      // KeyNotFoundException and runtime exceptions, including the MIME-type
      // IllegalArgumentException, pass through; storage read and write errors are mapped below,
      // and everything else becomes PersistenceException.
      throw ae;
    }
    catch(EntryReadException ere)
    {
      throw new KeyNotFoundException("Specified resource could not be loaded.", ere);
    }
    catch(EntryWriteException ere)
    {
      throw new blackboard.platform.security.AccessException(
        "Access to the specified resource is not permitted.", "ResourceWritePermission");
    }
    catch(Exception exc)
    {
      throw new PersistenceException(exc.getMessage(), exc);
    }
    finally
    {
      IOUtil.silentClose(stream);
      BridelinContextUtil.releaseContext(ctx);

      if(overridesSecurity)
        BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  public ResourceFolder findOrCreateFolderPath(
    Course course, String destinationDirectory)
    throws PersistenceException
  {
    // Finds or creates the course home directory through the service's document manager when a
    // course is given, then finds or creates destinationDirectory with retries. Any failure is
    // reported as PersistenceException naming the location.
    Context context = BridelinContextUtil.getContext();
    try
    {
      if(course != null)
      {
        ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().findOrCreateCourseHomeDirectory(course);
      }

      FileSystemDirectory fsd = createDirectoryWithRetry(destinationDirectory, context);

      return (ResourceFolder)getProxyInstance(ResourceFolder.class, new ContentSystemFolder(fsd));
    } catch(Exception exc){
      throw new PersistenceException("folder path creation failed. location:" + destinationDirectory, exc);
    } finally {
      BridelinContextUtil.releaseContext(context);
    }
  }


  /**
   * Creates the destination folder, overriding the security manager only when the destination lies
   * in a trusted course-files context, and restores it before the write. The write then applies
   * its own editability check and trusted-context override.
   */
  public List<String> writeToContentSystemAndCreateParentFolderIfNotExist(
    File localFile, String destinationDirectory, String destinationFileName
    , DuplicateFileHandling errorHandling)
    throws FileSystemException, PersistenceException
  {
    boolean trustedCourseWrite = isNewFileTrustedToWriteOnCourse(destinationDirectory);

    Context context = BridelinContextUtil.getContext();
    try
    {
      try
      {
        if(trustedCourseWrite)
        {
          BridelinContextUtil.overrideSecurityManager(context);
        }
        // Kept in its own inner try so that the override has ended before the write begins, while
        // the outer finally still releases the context.
        findOrCreateDirectoryWithRetry(destinationDirectory, context);

      } finally
      {
        if(trustedCourseWrite)
        {
          BridelinContextUtil.restoreSecurityManager(context);
        }
      }

      return writeToContentSystem(localFile, destinationDirectory, destinationFileName, errorHandling);

    } finally
    {
      BridelinContextUtil.releaseContext(context);
    }
  }

  /**
   * Same as the File variant, but the source is an existing content-system resource, which is
   * moved, not copied, into the destination folder.
   */
  public List<String> writeToContentSystemAndCreateParentFolderIfNotExist(String resource, String destinationDirectory, String
    destinationFileName, DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException
  {
    boolean trustedCourseWrite = isNewFileTrustedToWriteOnCourse(destinationDirectory);

    Context context = BridelinContextUtil.getContext();
    try
    {
      try
      {
        if(trustedCourseWrite)
        {
          BridelinContextUtil.overrideSecurityManager(context);
        }
        findOrCreateDirectoryWithRetry(destinationDirectory, context);

      } finally
      {
        if(trustedCourseWrite)
        {
          BridelinContextUtil.restoreSecurityManager(context);
        }
      }

      return writeToContentSystem(resource, destinationDirectory, destinationFileName, errorHandling);

    } finally
    {
      BridelinContextUtil.releaseContext(context);
    }
  }

  private boolean isNewFileTrustedToWriteOnCourse(String destinationDirectory)
  {
    // Asks the content-system security manager whether destinationDirectory belongs to a trusted
    // course-files context; the answer decides whether folder creation runs with the security
    // manager overridden.
    SecurityManagerEx securityManager = ContentSystemServiceExFactory.getInstance().getSecurityManagerEx();
    return securityManager.isTrustedCourseFilesContext(destinationDirectory);
  }

  private FileSystemDirectory findOrCreateDirectoryWithRetry(String destinationDirectory, Context context)
    throws FileSystemException, PersistenceException, DuplicateNameException
  {
    // This is the platform request context, not the Bridelin one: when it carries a course, that
    // course's home directory is found or created before the folder itself.
    blackboard.platform.context.Context ctx = ContextManagerFactory.getInstance().getContext();

    if(ctx.hasCourseContext())
    {
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().findOrCreateCourseHomeDirectory(ctx.getCourse());
    }

    return createDirectoryWithRetry(destinationDirectory, context);
  }

  /**
   * Calls findOrCreateRootDirectory, and after each DuplicateNameException reconnects the context
   * and tries again. Other exceptions are not caught and end the loop at once.
   */
  protected static FileSystemDirectory createDirectoryWithRetry(String destinationDirectory, Context context)
    throws PersistenceException, DuplicateNameException
  {
    DuplicateNameException lastExceptionSeen = null;
    destinationDirectory = ResourceUtil.formatPathElement(destinationDirectory);

    // Outside a transaction the context can be reconnected and the creation retried
    int count = 0;
    while(true)
    {
      try
      {
        FileSystemDirectory fileSystemDirectory = BridelinFileSystemUtil.findOrCreateRootDirectory(destinationDirectory, context);
        return fileSystemDirectory;
      } catch(DuplicateNameException dne)
      {
        // Inside a transaction a retry cannot help
        if(ConnectionManager.getDefaultInstance().isInTransaction(null))
          throw dne;

        BridelinContextUtil.reconnectContext(context);

        count++;
        lastExceptionSeen = dne;

        // At most ten attempts: the tenth DuplicateNameException is rethrown, while nine failures
        // followed by a success return the folder normally.
        if(count >= 10)
          throw lastExceptionSeen;
      }
    }
  }

  /**
   * Validates the arguments and asserts that the destination directory is editable by the current
   * user. For trusted course-files destinations it overrides the security manager for the duration
   * of the write, then restores it and releases the context.
   */
  private List<String> writeToContentSystem(File localFile, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling, boolean tempReference)
    throws FileSystemException
  {
    List<String> csUrls = null;
    // A null file or an empty directory or name is rejected before any security check or context
    // is taken.
    if (localFile == null || StringUtil.isEmpty(destinationDirectory) || StringUtil.isEmpty(destinationFileName))
    {
      throw new IllegalArgumentException("Invalid source or target file arguments are passed to DocumentManager.writeToContentSystem.");
    }

    SecurityManagerEx securityManager = ContentSystemServiceExFactory.getInstance().getSecurityManagerEx();
    // ensure the destination directory is writable
    securityManager.assertDocumentIsEditable(destinationDirectory);
    boolean isTrustedCourseFilesContext = securityManager.isTrustedCourseFilesContext(destinationDirectory);

    Context ctx = BridelinContextUtil.getContext();

    try
    {
      if (isTrustedCourseFilesContext)
      {
        BridelinContextUtil.overrideSecurityManager(ctx);
      }

      // Replace writes with overwrite true; Rename picks the next safe name and writes without
      // overwrite; ThrowError and any other value write without overwrite.
      switch(errorHandling)
      {
        case Replace:
          csUrls = writeToContentSystem(localFile, destinationDirectory, destinationFileName, true, tempReference);
          break;
        case Rename:
          csUrls = writeToContentSystemWithAutomaticRename(localFile, destinationDirectory, destinationFileName, tempReference);
          break;
        case ThrowError:
        default:
          csUrls = writeToContentSystem(localFile, destinationDirectory, destinationFileName, false, tempReference);
      }
    }
    finally
    {
      if (isTrustedCourseFilesContext)
      {
        BridelinContextUtil.restoreSecurityManager(ctx);
      }
      BridelinContextUtil.releaseContext(ctx);
    }

    return csUrls;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> writeToContentSystem(File localFile, String destinationDirectory, String destinationFileName,
    DuplicateFileHandling errorHandling) throws FileSystemException
  {
    return writeToContentSystem(localFile, destinationDirectory, destinationFileName, errorHandling, false);
  }

  /** {@inheritDoc} */
  @Override
  public List<String> writeReferenceToContentSystem(File localFile, String destinationDirectory, String destinationFileName,
    DuplicateFileHandling errorHandling) throws FileSystemException
  {
    // Reference variant: the local file is passed to the exporter's temporary-reference method
    // rather than being uploaded as bytes.
    return writeToContentSystem(localFile, destinationDirectory, destinationFileName, errorHandling, true);
  }

  /**
   * Moves an existing content-system entry into destinationDirectory as destinationFileName and
   * returns a one-element list with its ID URL. Each side is permission-checked unless it lies in
   * private storage. If either side is private, the whole move runs with the security manager
   * overridden.
   */
  public List<String> writeToContentSystem(String resourceLocation, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling)
    throws FileSystemException
  {
    List<String> csUrls = new ArrayList<String>();

    Context context = BridelinContextUtil.getContext();
    boolean override = false;
    try {

      // Sources in private storage skip the accessibility assertion and instead turn on the
      // override.
      if(!ResourceUtil.inPrivateStorage(resourceLocation))
      {
        ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsAccessible(resourceLocation);
      } else {
        override = true;
      }

      if(!ResourceUtil.inPrivateStorage(destinationDirectory))
      {
        ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsEditable(destinationDirectory);
      } else {
        override = true;
      }

      if(override)
        BridelinContextUtil.overrideSecurityManager(context);

      FileSystemEntry fse = writeToContentSystem(context, resourceLocation, destinationDirectory, destinationFileName, errorHandling);
      csUrls.add(BbWebuiUtil.getBridelinIdUrl(fse));
    } catch(BridelinException xe)
    {
      // Only BridelinException is wrapped here; assertion failures from the security manager
      // propagate unchanged.
      String msg = String.format("Could not manage file transfer : %s-> %s/%s",resourceLocation, destinationDirectory, destinationFileName);
      throw new FileSystemException(msg, xe);
    } finally {
      BridelinContextUtil.releaseContext(context);

      if(override)
        BridelinContextUtil.restoreSecurityManager(context);
    }

    return csUrls;
  }

  // Internal, must be run inside a context
  private FileSystemEntry writeToContentSystem(Context context, String sourceLocation, String destinationDirectory, String destinationFileName, DuplicateFileHandling errorHandling)
    throws BridelinException
  {
    // Must be called with a context already obtained; the caller releases it. The source is found
    // by path on the shared virtual server.
    FileSystemEntry fse = FileSystem.findEntry(BridelinData.getVirtualServer(), sourceLocation, false, context);

    switch(errorHandling)
    {
      case Replace:
        fse.move(destinationDirectory, destinationFileName, true);
        break;
      case Rename:
        // Rename picks a free name first and then moves without overwrite; destinationFileName
        // keeps the chosen name for the refresh below.
        destinationFileName = BridelinFileSystemUtil.getNextSafeFileName(destinationDirectory, destinationFileName, context);
        fse.move(destinationDirectory, destinationFileName, false);
        break;
      case ThrowError:
      default:
        fse.move(destinationDirectory, destinationFileName, false);
        break;
    }

    // Use returned FSE if it's not deleted, else refresh
    if(fse instanceof com.bridelin.fileSystem.File && ((com.bridelin.fileSystem.File)fse).isDeleted())
      fse = FileSystem.findEntry(BridelinData.getVirtualServer(), destinationDirectory + "/" + destinationFileName, false, context);

    // Either the moved object or an entry reloaded at destinationDirectory/destinationFileName;
    // for example "a/b" and "c.txt" reload "a/b/c.txt".
    return fse;
  }

  /** {@inheritDoc} */
  @Override
  public List<String> writeToContentSystemWithAutomaticRename(File localFile, String destinationDirectory, String destinationFileName)
  throws FileSystemException
  {
    // Uploads the local file's bytes under a free name in destinationDirectory and returns the
    // exporter's URLs.
    return writeToContentSystemWithAutomaticRename(localFile, destinationDirectory, destinationFileName, false);
  }

  @Override
  public ResourceFile writeToContentSystemWithAutomaticRename(String resource, String destinationDirectory, String destinationFileName) throws
    FileSystemException
  {
    // Moves an existing resource under a free name. Unlike writeToContentSystem(String, ...) it
    // makes no permission assertions and no private-storage override, and it returns a plain
    // ContentSystemFile rather than a proxy.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = writeToContentSystem(ctx, resource, destinationDirectory, destinationFileName, DuplicateFileHandling.Rename);
      return new ContentSystemFile(fse);
    }
    catch (BridelinException e)
    {
      throw new FileSystemException(e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  private List<String> writeToContentSystemWithAutomaticRename(File localFile, String destinationDirectory, String destinationFileName, boolean fromTemporaryReference)
  throws FileSystemException
  {
    // The safe name is chosen inside this method's own context, and the export then runs without
    // overwrite, so a clash still surfaces as DuplicateFileException.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      destinationFileName = BridelinFileSystemUtil.getNextSafeFileName(destinationDirectory, destinationFileName, ctx);
      return writeToContentSystem(localFile, destinationDirectory, destinationFileName, false, fromTemporaryReference);
    }
    catch (BridelinException e)
    {
      throw new FileSystemException(e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  public String writeToContentSystemWithAutomaticRename(File localFile, String destinationDirectory)
  throws FileSystemException
  {
    // Returns the file name that was used, not its URL; when the directory already holds the local
    // file's name, the next safe name is used and returned.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      String destFileName = BridelinFileSystemUtil.getNextSafeFileName(destinationDirectory, localFile.getName(), ctx);
      writeToContentSystem(localFile, destinationDirectory, destFileName, false);
      return destFileName;
    }
    catch (BridelinException e)
    {
      throw new FileSystemException(e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Get's all the versions of a particular file. Returns them in a list form.
   * @param location
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ResourceFile> loadAllFileVersions(String location)
  throws KeyNotFoundException, PersistenceException
  {
    // Returns one proxy per stored version ID, or only the current file when getFileVersionIDs
    // returns null. Missing entries and folders raise KeyNotFoundException.
    List<ResourceFile> rList = new ArrayList<ResourceFile>();
    FileSystemEntry fse = null;
    Context ctx = BridelinContextUtil.getContext();
    location = FileSystemUtil.stripTrailingSlash(location);
    FileSystemFile fsf = null;
    try
    {
      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fse == null || !(fse instanceof FileSystemFile))
      {
        String message = BundleManagerFactory.getInstance()
                                .getBundle("cs_errors")
                                .getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", location);
        throw new KeyNotFoundException(message);
      }

      fsf = (FileSystemFile)fse;
      rList.add((ResourceFile)getProxyInstance(ResourceFile.class, new ContentSystemFile(fsf)));

      //Get an array of the file versions
      int[] versions = fsf.getFileVersionIDs();

      if(versions == null)
      {
        return rList;
      }
      // Once version IDs exist the current-file proxy is dropped, so an empty version array yields
      // an empty list.
      rList.clear();
      for(int version : versions)
      {
        // A separate entry is loaded for each version, so every proxy wraps its own object with
        // its own version target.
        fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
        fsf = (FileSystemFile) fse;
        fsf.setFileVersionTarget(version);
        rList.add((ResourceFile)getProxyInstance(ResourceFile.class, new ContentSystemFile(fsf)));
      }
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }

    catch (Exception exc)
    {
      throw new PersistenceException("Could not load resource.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    return rList;
  }

  /** {@inheritDoc} */
  @Override
  public Resource loadResource(String location) throws PersistenceException
  {
    // Loads through FileSystemEntryUtil.loadFSE and the inherited getResourceInstance;
    // KeyNotFoundException passes through and other failures become PersistenceException.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = FileSystemEntryUtil.loadFSE(location, ctx);
      return getResourceInstance(fse);
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch(Exception exc)
    {
      throw new PersistenceException("Could not load resource.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * Loads a resource that's part of a course.
   *
   * @param course The course the resource is part of.
   * @param location The resource location using the Bridelin ID.
   * @return The Resource or subtype object.
   * @throws PersistenceException
   */
  public Resource loadCourseResource(Course course, String location) throws PersistenceException
  {
    // Loads with the view-entitlement lookup, then asserts that the resource is linked to the
    // course before returning it. Unreadable entries become KeyNotFoundException and other storage
    // errors PersistenceException.
    Context xCtx = null;
    Resource resource = null;

    try
    {
      xCtx = BridelinContextUtil.getContext();
      FileSystemEntry fse = FileSystemEntryUtil.loadFSEWithViewEntitlement(location, xCtx);
      resource = getResourceInstance(fse);

      // Make sure that the resource is inside the course.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().assertCourseResourceLink(resource, course);
    }
    catch (EntryReadException ere)
    {
      throw new KeyNotFoundException("Specified resource could not be loaded.", ere);
    }
    catch(BridelinException xe)
    {
      throw new PersistenceException("Unexpected exception accessing the filesystem.", xe);
    }
    finally
    {
      BridelinContextUtil.releaseContext(xCtx);
      // The restore depends on hasFSViewEntitlement rather than on a flag set in this method.
      if(FileSystemEntryUtil.hasFSViewEntitlement())
        BridelinContextUtil.restoreSecurityManager(xCtx);
    }

    return resource;
  }

  /**
   * Loads a resource listing for a course located folder.
   *
   * @param course -- Course object that the resource is part of.
   * @param location -- Resource location using the BridelinID.
   * @param searchDepth -- Search depth of the call.
   * @return The Resource list located in the folder.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Resource> loadCourseResourceListing(Course course, String location, SearchDepth searchDepth)
    throws PersistenceException, FileSystemException, KeyNotFoundException
  {
    // Lists a course folder: a file location is rejected, the course link is asserted on the
    // folder itself, and getResources applies the requested depth. Not-found and file-system
    // exceptions pass through; storage errors are mapped as in loadCourseResource.
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = FileSystemEntryUtil.loadFSEWithViewEntitlement(location, ctx);

      if (fse instanceof FileSystemFile)
        throw new FileSystemException("Only folder location are valid for this operation.");

      // Make sure the resource is part of the expected course.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().assertCourseResourceLink(getResourceInstance(fse), course);

      // Add all the resources to the docList.
      return getResources(searchDepth, ctx, (FileSystemDirectory)fse);
    }
    catch (FileSystemException | KeyNotFoundException fsExc)
    {
      throw fsExc;
    }
    catch (EntryReadException ere)
    {
      throw new KeyNotFoundException("Specified resource could not be loaded. ", ere);
    }
    catch(BridelinException xe)
    {
      throw new PersistenceException("Unexpected exception accessing the filesystem.", xe);
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Entry cannot be accessed.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      if(FileSystemEntryUtil.hasFSViewEntitlement())
        BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * TOP lists readable direct children, INCLUDE_CHILDREN passes true to the same listing call, and
   * any other depth streams entries through DocumentManagerFileSystemEntryProcessor.
   */
  private List<Resource> getResources(SearchDepth searchDepth, Context ctx, FileSystemDirectory fsd)
      throws Exception {
    switch(searchDepth){
        case TOP:
            return convertToResourceList(fsd.getReadableDirectoryContents(false, false));
        case INCLUDE_CHILDREN:
            return convertToResourceList(fsd.getReadableDirectoryContents(true, false));
        default:
          DocumentManagerFileSystemEntryProcessor processor = new DocumentManagerFileSystemEntryProcessor();
          BridelinFileSystemUtil.processReadableDirectoryContents(fsd, ctx, true, processor);
          return processor.getDocList();
    }
  }

  /**
   * Paged, type-filtered listing of a course folder, with the same lookup, link assertion and
   * exception mapping as the depth-based overload. The search's type becomes a PagedDirectoryList
   * filter.
   */
  public List<Resource> loadCourseResourceListing(Course course, String location, ResourceSearch search) throws FileSystemException, PersistenceException
  {
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      FileSystemEntry fse = FileSystemEntryUtil.loadFSEWithViewEntitlement(location, ctx);

      if (fse instanceof FileSystemFile)
        throw new FileSystemException("Only folder location are valid for this operation.");

      // Make sure the resource is part of the expected course.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().assertCourseResourceLink(getResourceInstance(fse), course);

      PagedDirectoryList.ResourceType resourceType = typeFromSearchType(search.getType());
      FileSystemDirectory fsd = (FileSystemDirectory)fse;

      DocumentManagerFileSystemEntryProcessor processor = new DocumentManagerFileSystemEntryProcessor();
      // The range starts one past the search offset; for example offset 0 with exclusive end 20
      // gives a range from 1 to 20.
      DaslQuery.Range range = new DaslQuery.Range(
          search.getOffset() + 1 /* Offset is exclusive */
        , search.getExclusiveEnd()
      );

      BridelinFileSystemUtil.processReadableDirectoryContents(fsd, ctx, false, range, processor, false, resourceType);
      return processor.getDocList();
    }
    catch (FileSystemException | KeyNotFoundException fsExc)
    {
      throw fsExc;
    }
    catch (EntryReadException ere)
    {
      throw new KeyNotFoundException("Specified resource could not be loaded.", ere);
    }
    catch(BridelinException xe)
    {
      throw new PersistenceException("Unexpected exception accessing the filesystem.", xe);
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Entry cannot be accessed.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      if(FileSystemEntryUtil.hasFSViewEntitlement())
        BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  private PagedDirectoryList.ResourceType typeFromSearchType(Resource.Type type)
  {
    // A null type, like any type other than FILE or FOLDER, matches entries of every kind.
    if(type == null) return PagedDirectoryList.ResourceType.Any;
    switch(type)
    {
      case FILE: return PagedDirectoryList.ResourceType.File;
      case FOLDER: return PagedDirectoryList.ResourceType.Collection;
      default: return PagedDirectoryList.ResourceType.Any;
    }
  }

  public ResourceFile loadFile(String location, int version) throws KeyNotFoundException, PersistenceException
  {
    FileSystemEntry fse = null;
    Context ctx = BridelinContextUtil.getContext();
    location = FileSystemUtil.stripTrailingSlash(location);

    try
    {
      // Uses the same not-found rules as enableFileVersions; the requested version is set on the
      // loaded entry before it is wrapped.
      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fse == null || !(fse instanceof FileSystemFile))
      {
        String message = BundleManagerFactory.getInstance()
                                .getBundle("cs_errors")
                                .getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", location);
        throw new KeyNotFoundException(message);
      }

      FileSystemFile fsf = (FileSystemFile)fse;
      fsf.setFileVersionTarget(version);
      return (ResourceFile)getProxyInstance(ResourceFile.class ,  new ContentSystemFile(fsf));
    }
    catch (KeyNotFoundException knf)
    {
      throw knf;
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not load resource.", exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void remove(String location)
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Removes a file or a directory together with all of its resource links (no version given).
      // An AccessException is reported as KeyNotFoundException.
      internalRemoveResource(location, null, true, true);
    }
    catch (AccessException ae)
    {
      throw new KeyNotFoundException(ae);
    }
  }

  public void removeFile(String location, int version)
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      // Only files are accepted; a directory raises KeyNotFoundException. The version is deleted
      // alone only when the file is revisionable, otherwise the whole file goes.
      internalRemoveResource(location, version, true, false);
    }
    catch (AccessException ae)
    {
      throw new KeyNotFoundException(ae);
    }
  }

  /**
   * Removes the resource. If deleteLinks is false, a resource that is still linked
   * is not removed.
   */
  @Override
  public void removeResource(String location, Integer version, boolean deleteLinks) throws KeyNotFoundException, PersistenceException, AccessException
  {
    // Unlike remove, this exposes AccessException to the caller and allows deleteLinks to be
    // false.
    internalRemoveResource(location, version, deleteLinks, true);
  }

  /**
   * Performs all the work for the EntryDelete method calls.
   * @param resourceURN
   * @param version
   * @param isLinkedResourceRemovalAllowed
   * @param isAllowedToRemoveDirectory
   * @throws KeyNotFoundException
   * @throws PersistenceException
   * @throws AccessException
   */
  private void internalRemoveResource(String resourceURN, Integer version, boolean isLinkedResourceRemovalAllowed, boolean isAllowedToRemoveDirectory)
            throws KeyNotFoundException, PersistenceException, AccessException
  {
    // Elevates access when the full entitlement allows, then loads the entry and checks its type,
    // readability and delete permission. It then deletes the resource links, or refuses if links
    // exist, and finally deletes a single version or the whole entry through internalDelete.
    Context ctx = null;
    boolean overridesSecurity = false;
    FileSystemEntry fse = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      overridesSecurity = FileSystemEntryUtil.augmentXyContextWithFSFullEntitlement(ctx);

      fse = FileSystemEntryUtil.loadFSE(resourceURN, ctx);

      // Files are always accepted, directories only when isAllowedToRemoveDirectory is set; a null
      // entry or any other kind is reported as not found.
      if (fse == null || (!(fse instanceof FileSystemFile) && (!isAllowedToRemoveDirectory || !(fse instanceof FileSystemDirectory))))
      {
        String message = BundleManagerFactory.getInstance()
                                .getBundle("cs_errors")
                                .getString("INVALID_OR_UNREADABLE_DIRECTORY_ARTIFACT", resourceURN);
        throw new KeyNotFoundException(message);
      }

      if(!ctx.isEntryReadable(fse))
        throw new KeyNotFoundException("Specified resource could not be loaded.");

      if(!ctx.isEntryDeleteable(fse))
        throw new AccessException(
          "Access to the specified resource is not permitted.", "ResourceDeletePermission");

      Resource resource = getResourceInstance(fse);

      // Delete the links, or make sure there are none before deleting.
      CSResourceLinkDAO dao = new CSResourceLinkDAO();
      String resourceId = ResourceUtil.getResourceIdFromPermanentId(resource.getPermanentId());

      if(isLinkedResourceRemovalAllowed)
      {
        // A null version is passed to the link DAO as 0.
        dao.deleteByParentIdAndResourceId(null, resourceId, version == null ? 0 : version);
      }
      else if (dao.existsByCourseIdAndResourceId(null, resourceId, version == null ? 0 : version))
      {
        String message = BundleManagerFactory.getInstance()
                                .getBundle("cs_errors")
                                .getString("DELETE_LINKED_FILE_ERROR", resourceURN);
        // When link removal is not allowed, an existing link blocks the delete with
        // IllegalStateException, which the generic catch wraps in PersistenceException.
        throw new IllegalStateException(message);
      }

      // If this is a version then delete it (only applies to files)
      FileSystemFile fsf = null;

      if(fse instanceof FileSystemFile)
        fsf = (FileSystemFile)fse;

      // Only a revisionable file with a given version loses just that version; in every other case
      // the whole entry is deleted by path, even when a version was given.
      if(version != null && fsf != null && fsf.isRevisionable())
      {
        fsf.setFileVersionTarget(version);
        fsf.deleteFileVersion();
      }
      else
      {
        internalDelete(fse.getName(), ctx);
      }
    }
    catch (AccessException | KeyNotFoundException ae)
    {
      throw ae;
    }
    catch (EntryReadException ere)
    {
      throw new KeyNotFoundException("Specified resource could not be loaded.");
    }
    catch (EntryDeleteException ede)
    {
      throw new AccessException(
        "Access to the specified resource is not permitted.", "ResourceDeletePermission");
    }
    catch (TransactionLimitExceededException tlee)
    {
      // Inside an outer transaction the limit ends the call. Outside one, the pending exception is
      // cleared, the context committed, and the entry deleted by BulkFileDeleter without a
      // transaction, retried up to REMOVE_RETRY_COUNT times.
      if(ConnectionManager.getDefaultInstance().isInTransaction(null))
        throw new PersistenceException(tlee.getMessage(), tlee);

      // Hit the Internal bridelin transaction limit for large directory deletion, retry non-transactional
      LogServiceFactory.getInstance().logWarning("internalRemoveResource - Hit Bridelin.Internal.TransactionLimit removing " + resourceURN + " retrying non-transactional delete");
      try
      {
        ((ContextImpl)ctx).popException();
        ctx.commitContext();
      }
      catch (BridelinException e)
      {
        throw new PersistenceException(e.getMessage(), e);
      }

      BulkFileDeleter.removeNonTransactional(fse.getName(), isLinkedResourceRemovalAllowed, REMOVE_RETRY_COUNT);
    }
    catch (Exception exc)
    {
      throw new PersistenceException(exc.getMessage(), exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      if(overridesSecurity)
        BridelinContextUtil.restoreSecurityManager(ctx);
    }

  }

  /**
   * Test hooks: when both are set, internalDelete pauses before deleting the child named
   * INTEGTEST_WAIT_BEFORE, for up to INSIDE_DELETE_INTEGTEST_MODE milliseconds.
   */
  @VisibleForTesting
  protected static Integer INSIDE_DELETE_INTEGTEST_MODE = null;
  @VisibleForTesting
  protected static String INTEGTEST_WAIT_BEFORE = null;

  /**
   * Deletes a directory's direct children one at a time and commits, checks that the parent still
   * exists, then reloads the entry, deletes it and commits again. A file skips straight to the
   * parent check.
   */
  private void internalDelete(String entryPath, Context ctx)
    throws BridelinException, KeyNotFoundException

  {
    VirtualServer vs = BridelinData.getVirtualServer();
    FileSystemEntry entry = FileSystem.findEntry(vs, entryPath, true, ctx);

    if(entry instanceof FileSystemDirectory)
    {
      FileSystemDirectory dir = (FileSystemDirectory)entry;
      // Only direct children are listed; each is removed by its own delete call.
      FileSystemEntry[] children = dir.getDirectoryContentsNonRecursive(false);

      for (FileSystemEntry child : children)
      {
          performIntegTestSync(child.getName());
          child.delete();
      }
    }

    // This commit makes the child deletions durable before the entry itself is reloaded and
    // deleted.
    ctx.commitContext();

    // Check parent existence
    String parentPath = FileSystemUtil.getParentFullName(entryPath);
    // A missing parent is reported as KeyNotFoundException before the entry is touched.
    FileSystemEntry parent = FileSystem.findEntry(vs, parentPath, true, ctx);
    if(parent == null)
      throw new KeyNotFoundException("Resource " + entryPath + " could not be found.");

    // Reload the entry before deleting it
    entry = FileSystem.findEntry(vs, entryPath, false, ctx);
    if(entry != null)
    {
      entry.delete();
      ctx.commitContext();
    }
    else
    {
      // If the entry is gone by the time it is reloaded, the context is rolled back and the entry
      // reported as not found.
      ctx.rollbackContext();
      throw new KeyNotFoundException("Resource " + entryPath + " could not be found.");
    }
  }

  @SuppressFBWarnings(
      value = "NN_NAKED_NOTIFY",
      justification = "This notify call is related to the integration tests in the DocumentManagerTest: " +
          "testRemoveResourceDoesNotDeadlockWith* and testRemoveResourceDoesNotBlockParentWhileProcessingSubtree"
  )
  private void performIntegTestSync(String entryName) {
      // Does nothing unless both hooks are set and the name matches. It wakes any thread waiting
      // on the shared string, then waits on the same monitor for the configured milliseconds; an
      // interruption just ends the wait.
      if(INSIDE_DELETE_INTEGTEST_MODE != null
              && INTEGTEST_WAIT_BEFORE != null
              && INTEGTEST_WAIT_BEFORE.equals(entryName)){
          synchronized (INTEGTEST_WAIT_BEFORE) {
              INTEGTEST_WAIT_BEFORE.notifyAll();
          }
          try {
              synchronized (INTEGTEST_WAIT_BEFORE) {
                  INTEGTEST_WAIT_BEFORE.wait(INSIDE_DELETE_INTEGTEST_MODE);
              }
          } catch (InterruptedException ignored) { }
      }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean resourceExists(String location)
  {
    // Delegates to ResourceLoader's check for the given location.
    return super.resourceExists(location);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean resourceExists(Course crs, String location)
  {
    // A location already under the course home is used as given; otherwise the home path is
    // prefixed, with "/" added only when the location lacks one, so home "/h" with "x.txt" or
    // "/x.txt" both give "/h/x.txt".
    String courseHome = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(crs);
    String resourcePath = location;

    if (!location.startsWith(courseHome))
    {
      StringBuilder sb = new StringBuilder();
      sb.append(courseHome);
      if (!location.startsWith("/"))
        sb.append("/");
      sb.append(location);

      resourcePath = sb.toString();
    }

    return resourceExists(resourcePath);
  }

  /**
   * Loads the resource object, using the grant-all security manager when the
   * resource is available.
   * @param location
   * @return
   * @throws PersistenceException
   */
  public Resource loadResource(String location, Id parentId) throws PersistenceException
  {
    // Works in two passes. With the security manager overridden, the entry's WebDAV ID URL gets
    // the parentId token, and ObjectAvailableManager judges availability. The entry is then
    // reloaded under FileSystemGrantAllSecurityManager when access is Allow, or otherwise under
    // the request's own security, and the chosen manager, or null, is handed to the proxy.
    FileSystemSecurityManager6 secMgr = null;
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx);

      FileSystemEntry fse =
        BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fse == null)
        throw new KeyNotFoundException("could not find resource: " + location);

      String url = ResourceUtil.insertParentIdToken(
          BbWebuiUtil.getWebdavBridelinIdURL(fse)
          , parentId
      );

      ResourceURL resourceURL = new ContentSystemResourceURL(url);

      // Determine if we can use the GrantAll Security manager
      secMgr = ObjectAvailableManager.Access.Allow.equals(ObjectAvailableManager.isAvailable(resourceURL))
        ? FileSystemGrantAllSecurityManager.getInstance() : null;
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }

    // A new context is taken for the second pass, so the availability check's override does not
    // carry over.
    ctx = BridelinContextUtil.getContext();
    FileSystemEntry fse = null;
    try
    {
      if (secMgr != null)
        BridelinContextUtil.overrideSecurityManager(ctx, secMgr);

      fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(location, ctx);

      if (fse == null)
        throw new KeyNotFoundException("could not find resource: " + location);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      if (secMgr != null)
        BridelinContextUtil.restoreSecurityManager(ctx);
    }

    if ( fse instanceof FileSystemFile )
    {
      FileSystemFile fsf = (FileSystemFile)fse;
      return (ResourceFile)getProxyInstance(
        ResourceFile.class , new ContentSystemFile(fsf), secMgr);
    }
    else if ( fse instanceof FileSystemDirectory )
    {
      FileSystemDirectory fsd = (FileSystemDirectory)fse;
      return (ResourceFolder)getProxyInstance(
        ResourceFolder.class , new ContentSystemFolder(fsd), secMgr);
    }
    else
      throw new KeyNotFoundException("could not find resource: " + fse);
  }

  /**
   * Each batch UID is handled on its own: the course home directory is removed and the context
   * committed, and any failure is logged and that UID's work rolled back, so one bad UID does not
   * stop the rest.
   */
  @Override
  public void removeCourseContent(String... batchUids) throws Exception
  {
    // Null or empty input returns before any context is taken.
    if (batchUids == null || batchUids.length == 0)
      return; // Nothing to do.

    Context ctx = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx);
      for(String batchUid : batchUids)
      {
        try
        {
          // Surrounding whitespace is trimmed; a null element throws here and is logged like any
          // other failure.
          batchUid = batchUid.trim();

          Course course = CourseDbLoader.Default.getInstance().loadByBatchUid(batchUid);
          String homeDirPath = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);

          // Cannot be certain that the home directory is available for this condition
          if(homeDirPath != null)
          {
            try
            {
              // A home directory that is already gone is ignored, so the commit for that UID still
              // runs.
              remove(homeDirPath);
            }
            catch (KeyNotFoundException ignored)
            {
            }
          }
          ctx.commitContext();
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Course home folder removal failure for batchUid=" + batchUid, e);
          if(ctx != null)
          {
            ctx.rollbackContext();
          }
        }
      }
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Checks the request cache first. On a miss it tries a normal lookup and, if that throws, the
   * trusted-course lookup; when that yields nothing the original exception is rethrown into the
   * handlers below, which log it. A successful load is cached.
   */
  private Resource internalGetDocument(String location, Context ctx)
  {
    ResourceRequestCache resourceRequestCache = ResourceRequestCache.getRequestCache();

    if(resourceRequestCache != null)
    {
      Resource resource = resourceRequestCache.get(location, ctx);
      if(resource != null)
      {
        return resource;
      }
    }

    FileSystemEntry fse = null;
    try
    {
      try
      {
        fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
      }
      catch(Exception initialFailure)
      {
        try
        {
          fse = getDocumentAsTrustedUser(location, ctx);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logDebug("load of file system entry as trusted user failed" + e.getMessage() + " location=" + location, e);
          fse = null;
        }

        // If this second stage didnt work, let's throw the original failure
        if(fse == null)
          throw initialFailure;
      }
    } catch (DisabledContentAreaFileSystemException e) {
      LogServiceFactory.getInstance().logDebug("File not accessible because it's parent Content Area is disabled:" + location, e);
    } catch (FailedToFindException e) {
      // Path not found; null is returned
    }
    catch (FileSystemException | BridelinException e)
    {
      LogServiceFactory.getInstance().logDebug("Failed to load Document:  location=" + location, e);
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("load of file system entry failed" + exc.getMessage() + " location=" + location, exc);
    }

    // Every failure path ends here with fse null, so callers get null instead of an exception.
    if (fse == null)
      return null;

    Resource resource = null;

    // Anything that is not a FileSystemFile, directories included, is wrapped as a folder proxy.
    if (fse instanceof FileSystemFile)
      resource = (ResourceFile)getProxyInstance(ResourceFile.class, new ContentSystemFile(fse));
    else
      resource = (ResourceFolder)getProxyInstance(ResourceFolder.class , new ContentSystemFolder(fse));

    if(resourceRequestCache != null)
    {
      resourceRequestCache.put(resource, ctx);
    }

    return resource;
  }

  // Assumes ctx is properly released by the caller
  private FileSystemEntry getDocumentAsTrustedUser(String location, Context ctx)
    throws Exception
  {
    // Applies only when the security manager reports a trusted course-files context. The entry is
    // read with the security manager overridden and returned only if its name falls inside that
    // context, and security is restored before returning.
    SecurityManagerEx securityManager = ContentSystemServiceExFactory.getInstance().getSecurityManagerEx();
    Course trustedCourse = securityManager.getTrustedCourseFilesContext();
    if(null == trustedCourse)
      return null;

    BridelinContextUtil.overrideSecurityManager(ctx);
    try
    {
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(location, ctx);
      if(!securityManager.isTrustedCourseFilesContext(fse.getName()))
        return null;
      
      return fse;
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Returns false for a null or empty path and for any load failure, which is logged as a warning;
   * otherwise the loaded folder's own emptiness answer is returned.
   */
  public boolean isEmptyDirectory(String csDirPath)
  {
    try
    {
      boolean isEmpty = false;

      if (StringUtil.notEmpty(csDirPath))
        isEmpty = loadFolder(csDirPath).isEmpty();

      return isEmpty;

    } catch (Exception e) {
      //suppress any exception and return false if there is any error in order not to break clients
      LogServiceFactory.getInstance().logWarning("Failed to determine whehter cs folder is empty", e);
      return false;
    }
  }

  public String getResourceUrl(String resourceId)
  {
    // Builds the WebDAV URL for the resource ID through BbWebuiUtil.
    return BbWebuiUtil.getWebdavURL(resourceId);
  }
  
  public boolean isCourseHomeDirEmpty(String courseId, boolean isCourse) throws PersistenceException
  {
    // A missing home-directory setting or a path that does not exist counts as empty (true);
    // otherwise the result is whether the directory has no children. Storage and file-system
    // errors become PersistenceException.
    String homeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().
                     getDefaultHomeDirectory(courseId, isCourse);

    if (homeDir != null)
    {

      Context ctx = null;
      try
      {
        ctx = BridelinContextUtil.getContext();
        FileSystemDirectory fsd =
          (FileSystemDirectory)BridelinFileSystemUtil.findFileSystemEntryByRequest(homeDir, ctx);
        return !fsd.hasChildren(false);
      }
      catch(FailedToFindException ex)
      {
        //No job if no such path
      }
      catch(BridelinException xe)
      {
        throw new PersistenceException("Problem getting the number of immediate children of the home directory for the course"
            , xe);
      }
      catch(FileSystemException fs)
      {
        throw new PersistenceException("Problem getting the number of immediate children of the home directory for the course"
            , fs);
      }
      finally
      {


        BridelinContextUtil.releaseContext(ctx);
      }
    }

    return true;
  }

  public String getCourseRootDirectoryPath(String courseId)
  {
    try
    {
      // The course is loaded regardless of its row status; a PersistenceException is rethrown
      // unchecked as RuntimeException.
      Course course = ((CourseDbLoaderEx)CourseDbLoaderEx.Default.getInstance()).loadByCourseIdIgnoreRowStatus(courseId);
      String path = DirectoryStructure.getPathForCourse(course);
      return path;
    } catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }


}
