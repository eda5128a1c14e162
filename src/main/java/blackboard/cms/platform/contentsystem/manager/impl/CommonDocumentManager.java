package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.db.ConnectionManager;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common methods for Private and Public documents managers
 */
public abstract class CommonDocumentManager extends ResourceLoader {

  /**
   * Remove a resource from storage
   *
   * @param identifier the path of the resource to remove
   */
  protected void removeResource(String identifier) throws PersistenceException {
    // The normalized identifier is used both for the removal and in the error message.
    identifier = ResourceUtil.formatPathElement(identifier);
    Context context = BridelinContextUtil.getContext();
    try {
      BridelinContextUtil.overrideSecurityManager(context);
      ContentSystemServiceFactory.getInstance().getDocumentManager().remove(identifier);
    }
    catch (KeyNotFoundException keyex) {
      // ignore, we should be able to remove a non-existing file without throwing an exception
    }
    catch (Exception exception) {
      throw new PersistenceException("Could not remove private document resource: " + identifier, exception);
    }
    finally {
      // This runs on every exit path, including the swallowed KeyNotFoundException, so the context
      // is always released and its security manager restored.
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Load a file belonging to a resource from the filesystem
   *
   * @param root        - the root folder where the resource is stored
   * @param identifier  - the permanent identifier the resources whose file is to be loaded
   * @return resource file loaded from the filesystem
   * @throws KeyNotFoundException  if the resource file cannot be found
   * @throws PersistenceException  if the resource file cannot be loaded
   */
  protected ResourceFile loadResource(FileSystemDirectory root, String identifier) throws KeyNotFoundException, PersistenceException {
    Context context = BridelinContextUtil.getContext();
    try {
      BridelinContextUtil.overrideSecurityManager(context);
      // The full path is the root name plus the identifier. A slash is added only when the
      // identifier lacks one, so "a.txt" and "/a.txt" under root "/r" both give "/r/a.txt".
      StringBuilder buffer = new StringBuilder(root.getName());
      if (!identifier.startsWith("/")) {
        buffer.append("/");
      }
      buffer.append(identifier);

      return getProxyInstance(ResourceFile.class
                            , ContentSystemServiceFactory.getInstance()
                                                         .getDocumentManager()
                                                         .loadFile(buffer.toString())
                            );
    }

    finally {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Create resource file from file path InputStream
   *
   * @param stub          common portion of the path, after tenancy
   * @param identifier    unique identifier to distinguish resources
   * @param childLocation folder sitting under stub+identifier
   * @param name          name of the file to create
   * @param is            InputStream to create the file from
   * @param duplicate     defines what happens in the end if this call request attempts to overwrite an existing file
   * @return resource representing the resource file
   * @throws KeyNotFoundException thrown by the filesystem api
   * @throws PersistenceException thrown if other errors
   */
  protected ResourceFile createResource(String stub, String identifier, String childLocation,
                                        String name, InputStream is,
                                        IDocumentManager.DuplicateFileHandling duplicate,
                                        Id linkParentId, Id crsId)
    throws KeyNotFoundException, PersistenceException {
    Context context = BridelinContextUtil.getContext();
    // This stays false until commitContext returns. The finally block rolls back whenever it is
    // false, so a failure in directory creation, file creation or link registration undoes the
    // whole unit.
    boolean contextCommitSucceed = false;
    try {
      BridelinContextUtil.overrideSecurityManager(context);
      // createParentDirectoryWithRetry appends the parent folder's full name to this buffer.
      StringBuilder parentFolder = new StringBuilder(); // filled with the parent folder when passed to a method
      ResourceFile resource = null;
      try {
        createParentDirectoryWithRetry(stub, identifier, childLocation, context, parentFolder);
        resource = ContentSystemServiceFactory.getInstance()
                                              .getDocumentManager()
                                              .createFile(parentFolder.toString(), name, is, duplicate);
      }
      catch (KeyNotFoundException knf) {
        // Both rewrapped exceptions are caught again by the outer catch, so callers receive them
        // as a PersistenceException.
        throw new KeyNotFoundException("Unable to create the resource", knf);
      }
      catch (PersistenceException pe) {
        throw new PersistenceException("Unable to create the resource", pe);
      }
      // Register new resource link in database
      if (Id.isValidPkId(linkParentId)) {
        ContentSystemServiceExFactory.getInstance()
                .getResourceLinkManager()
                .registerResourceLink(crsId, linkParentId, resource.getPermanentId(),
                        CSResourceLink.StorageType.PRIVATE);
      }
      // The commit comes after both the file and its link exist, so neither is kept without the
      // other.
      context.commitContext();
      contextCommitSucceed = true;
      return getProxyInstance(ResourceFile.class, resource);
    }
    catch (Exception e) {
      throw new PersistenceException("Unable to persist the resource to a file", e);
    }
    finally {
      // A rollback is attempted only when the commit was never reached.
      if (!contextCommitSucceed) {
        try {
          context.rollbackContext();
        }
        catch (Exception e) {
          throw new PersistenceException("Unable to persist the resource file", e);
        }
      }
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Load a file belonging to a resource from the filesystem.
   *
   * @param stub        - the stub identifier (i.e. 'vi')
   * @param identifier  - the second level identifier (i.e. course id)
   * @param resource    - the permanent identifier the resource whose file is to be loaded
   * @return resource file loaded from the filesystem
   * @throws KeyNotFoundException  if the resource file cannot be found
   * @throws PersistenceException  if the resource file cannot be loaded
   */
  protected ResourceFile loadResource(String stub, String identifier, String resource) throws KeyNotFoundException, PersistenceException {
    Context context = BridelinContextUtil.getContext();
    try {
      BridelinContextUtil.overrideSecurityManager(context);
      // The root directory is created if it does not exist, even though this method only loads.
      FileSystemDirectory fsd = findOrCreateRootDirectory(stub, identifier, context);
      StringBuilder buffer = new StringBuilder(fsd.getName());
      if (!resource.startsWith("/")) {
        buffer.append("/");
      }
      buffer.append(resource);

      return getProxyInstance(ResourceFile.class
                            , ContentSystemServiceFactory.getInstance()
                                                         .getDocumentManager()
                                                         .loadFile(buffer.toString())
                            );
    }

    finally {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Create the root folder and returns its filesystem entry. The folder is built from the top level
   * directory name, the stub and, if given, the identifier.
   *
   * @param stub        portion of the path appended to the top level directory name
   * @param identifier  optional sub folder of the stub folder
   * @param context     the userContext to find or create the directory with
   * @return FileSystemDirectory representing the "directories"
   * @throws PersistenceException thrown if creating the directory failed
   */
  protected FileSystemDirectory findOrCreateRootDirectory(String stub, String identifier, Context context)
    throws PersistenceException {
    StringBuilder sb = new StringBuilder();
    try {
      // The stub is appended to the top level directory name with no separator. Any separator
      // between them must come from those two values.
      sb.append(BridelinData.Internal.getTLDName());
      sb.append(stub);
      // The stub folder is created first so that it exists before the identifier folder beneath
      // it.
      FileSystemDirectory fsd = createRootDirectory(sb.toString(), context);
      // With a null or empty identifier, the stub folder itself is the root.
      if (StringUtil.notEmpty(identifier)) {
        sb.append("/").append(identifier);
        fsd = createRootDirectory(sb.toString(), context);
      }
      return fsd;
    }
    catch (PersistenceException pe) {
      // The exception is rethrown unchanged so that its concrete type survives.
      // createParentDirectoryWithRetry relies on seeing DuplicateNameException.
      throw pe;
    }
    catch (Exception exc) {
      throw new PersistenceException("root directory creation failed", exc);
    }
  }

  /**
   * This method tries to create parent directory for given resource.
   *
   * On a duplicate name it retries, up to 10 attempts, so that concurrent callers creating the
   * same directories do not fail.
   *
   * @param parentFolder filled with the full name of the parent folder, if not null
   * @return the root directory
   */
  protected FileSystemDirectory createParentDirectoryWithRetry(String stub, String identifier,
                                                               String childLocation,
                                                               Context context, StringBuilder parentFolder) throws PersistenceException {
    DuplicateNameException lastExceptionSeen = null;
    int count = 0;
    // Each attempt restarts from the root directory, because a concurrent caller may have created
    // any level in the meantime.
    while (true) {
      try {
        FileSystemDirectory fsd = findOrCreateRootDirectory(stub, identifier, context);
        // With a null parentFolder, only the root directory is ensured and no child folder is
        // created.
        if (parentFolder != null) {
          parentFolder.setLength(0);
          parentFolder.append(fsd.getName());
          if (StringUtil.notEmpty(childLocation)) {
            if (!childLocation.startsWith("/")) {
              parentFolder.append("/");
            }
            parentFolder.append(childLocation);
          }
          createRootDirectory(parentFolder.toString(), context);
        }
        return  fsd;
      }
      catch (DuplicateNameException dne) {
        lastExceptionSeen = dne;
        count++;

        // if we are not in transaction, reconnect our context
        if(!ConnectionManager.getDefaultInstance().isInTransaction(null)){
          BridelinContextUtil.reconnectContext(context);
        }
        // After the 10th DuplicateNameException, the last one seen is thrown to the caller.
        if (count >= 10) {
          throw lastExceptionSeen;
        }
      }
    }
  }

  /**
   * Create a directory, if not already present.
   *
   * @param location The portal relative location of the directory to create
   * @param context  the userContext to load the directory with
   * @return FileSystemDirectory representing the directory
   */
  protected FileSystemDirectory createRootDirectory(String location, Context context) throws PersistenceException {
    return DocumentManagerImpl.createDirectoryWithRetry(location, context);
  }

  /**
   * Copies the the contents of the source path into the destination folder. The source folder can be a folder
   * or a file, it will be copied recursively to the target.
   *
   * @param stub       the stub identifier (i.e. "pw")
   * @param identifier the identifier (i.e. course id)
   * @param baseDir    the base directory to move the files below
   * @param source     the source folder to move
   * @throws PersistenceException if the import fails
   */
  protected void makePrivateCopy(String stub, String identifier, File baseDir, File source, Id linkParentId,
                                 Id crsId) throws PersistenceException {
    // if the source doesn't exist, then there is nothing to import
    if (!FileUtil.exists(source)) {
      // A missing source is a no-op, not an error.
      return;
    }

    try {
      // if source is a directory, sync the contents, else sync the single file
      if (source.isDirectory()) {
        copyDirToPrivate(stub, identifier, baseDir, source, linkParentId, crsId);
      }
      else {
        copyFileToPrivate(stub, identifier, baseDir, source, linkParentId, crsId);
      }
    }
    catch (Exception exc) {
      // Any failure from either copy path is wrapped here.
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
  }

  /**
   * Copies a directory to private
   *
   * @param stub       the stub identifier (i.e. "pw")
   * @param identifier the identifier (i.e. course id)
   * @param baseDir    the base directory to move the files below
   * @param source     the source folder to move
   * @throws Exception if the import fails
   */
  private void copyDirToPrivate(String stub, String identifier, File baseDir, File source, Id linkParentId,
                                Id crsId)
    throws Exception {
    // loop over the list of files and copy each one to the dest file
    String[] listing = FileUtil.getDeepDirectoryListing(source);
    // The listing is deep, so directories are skipped: their files appear in the listing
    // themselves. Each file goes through createResource and gets its own commit.
    for (String file : listing) {
      File myFile = new File(file);
      if (!myFile.isDirectory()) {
        copyFileToPrivate(stub, identifier, baseDir, myFile, linkParentId, crsId);
      }
    }
  }

  /**
   * Copies a file from import dir tree to private storage dir tree
   *
   * @param stub       the stub identifier (i.e. "pw")
   * @param identifier the identifier (i.e. course id)
   * @param baseDir    the base directory to move the files below
   * @param source the source file to copy
   * @throws Exception if the import fails
   */
  protected ResourceFile copyFileToPrivate(String stub, String identifier, File baseDir, File source,
          Id linkParentId, Id crsId) throws Exception {
    // The child folder is the source path relative to baseDir, with the file name removed. For
    // example, baseDir "/imp" and source "/imp/a/b/f.txt" give "/a/b/f.txt" and then "/a/b".
    // Backslashes are turned into slashes first, so Windows paths give the same result.
    StringBuilder childLocation = new StringBuilder(source.getAbsolutePath());
    StringUtil.replace(childLocation, baseDir.getAbsolutePath(), "");
    StringUtil.replace(childLocation, "\\", "/");
    String fileSuffix = "/" + source.getName();
    if (childLocation.toString().endsWith(fileSuffix)) {
      childLocation.setLength(childLocation.length() - fileSuffix.length());
    }
    FileInputStream is = new FileInputStream(source);
    try {
      // Replace means that importing the same file again overwrites the stored copy.
      return createResource(stub, identifier, childLocation.toString(), source.getName(), is,
              IDocumentManager.DuplicateFileHandling.Replace, linkParentId, crsId);
    } finally {
      // The input stream is closed whether or not createResource succeeds.
      IOUtil.silentClose(is);
    }
  }

  /**
   * Copy contents of resource to a local file system location
   *
   * @param path resource path
   * @param name folder prefix name to be replaced with ''
   * @param target target file in the file system to catch the copied resources
   * @param eraseSourceAfterCopy defines whether we should cleanup source folder after copying
   * @throws PersistenceException if the copy fails
   */
  protected void makeLocalCopy(String path, String name, File target, boolean eraseSourceAfterCopy)
    throws PersistenceException {
    Context context = BridelinContextUtil.getContext();
    try {
      BridelinContextUtil.overrideSecurityManager(context);
      // If no entry exists at the path, nothing is copied and no error is raised.
      FileSystemEntry fse = FileSystem.findEntry(BridelinData.getVirtualServer(), path, false, context);
      if (fse == null) {
        return;
      }

      move(name, fse, target, eraseSourceAfterCopy);
    }
    catch (Exception exc) {
      throw new PersistenceException("Could not execute FileSystem.findEntry", exc);
    }
    finally {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Copies a folder from a path in the file system, recursive, to file system folder.
   * Is also capable of erasing block from file system
   *
   * @param name folder prefix name to be replaced with ''
   * @param fse folder to copy after folder name
   * @param tgt target file root location in filesystem to copy file to
   * @param delete deletes original block
   */
  protected void move(String name, FileSystemEntry fse, File tgt, boolean delete) throws Exception {
    // Children are handled before their directory, so with delete set a directory is removed only
    // after all of its contents have been copied.
    if (fse instanceof FileSystemDirectory) {
      FileSystemDirectory fsd = (FileSystemDirectory) fse;
      FileSystemEntry[] fseArray = fsd.getDirectoryContentsNonRecursive(true);
      for (FileSystemEntry myEntry : fseArray) {
        move(name, myEntry, tgt, delete);
      }

      if (delete) {
        fse.delete(true);
      }
    }
    else {
      // The local target path is the entry's name relative to the name prefix, resolved under tgt.
      String link = LocationUtil.getRelativeLink(name, new File(fse.getName()));
      File tgtFile = new File(tgt, link);
      // Parent folders must exist before FileOutputStream can create the file.
      FileUtilEx.mkdirs(tgtFile.getParentFile());

      FileSystemFile fsf = (FileSystemFile) fse;
      // The output stream is closed before any deletion, so the source is deleted only after a
      // complete write.
      try (OutputStream os = new FileOutputStream(tgtFile)) {
        fsf.getFileContent(os);
      }
      if (delete) {
        fse.delete(true);
      }
    }
  }

  /**
   * This method copies a resource files from one path to another and returns the entry holder of that resource
   *
   * @param ctx the context loaded with right entitlements
   * @param entryId Id of the FileSystemEntry to copy
   * @param base The string to remove from the file system path of the FileSystemEntry
   * @param target The path to replace the $base string with
   * @param principalId The unique principal ID that is creating the file-system
   * @param overwrite Allow overwriting files and folders
   * @return FileSystemEntry the new entry holder of the copied resources
   */
  protected static FileSystemEntry copyResourceFiles(Context ctx, String entryId
          , String base, String target, String principalId, boolean overwrite)
          throws BridelinException, PersistenceException {
    String copiedEntryId = doCopyResourceFiles(ctx, entryId, base, target, principalId, overwrite);
    return BridelinFileSystemUtil.loadFileSystemEntryByRequest(copiedEntryId, ctx);
  }

  /**
   * This method does all the leg work for copying resource files from one path to another and
   * returns the entry-id of the resource that was copied
   *
   * @param ctx the context loaded with right entitlements
   * @param entryId Id of the FileSystemEntry to copy
   * @param base The string to remove from the file system path of the FileSystemEntry
   * @param target The path to replace the $base string with
   * @param principalId The unique principal ID that is creating the file-system
   * @param overwrite Allow overwriting files and folders
   * @return the entry id of the copied resource
   */
  private static String doCopyResourceFiles(Context ctx, String entryId
          , String base, String target, String principalId, boolean overwrite)
          throws BridelinException, PersistenceException {

    FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(entryId, ctx);

    // base and target are quoted, so names such as "Week (1)" are taken literally. For example,
    // "/a/b/x.txt" with base "/a" and target "/c" gives "/c/b/x.txt".
    String targetLocation = fse.getName().replaceFirst(Pattern.quote(base), Matcher.quoteReplacement(target));
    if (fse instanceof FileSystemDirectory) {
      FileSystemDirectory fsd = (FileSystemDirectory) fse;
      // Children are copied before the target directory is created. The directory creation at the
      // end still covers empty folders and yields the id that is returned.
      String[] fseChildren = fsd.getDirectoryContentsEntryIds(false, FileSystemDirectory.FileTypeFilter.SEARCH_ALL, 1, -1);

      if (null != fseChildren && fseChildren.length > 0) {
        for (String fseChild : fseChildren) {
          doCopyResourceFiles(ctx, fseChild, base, target, principalId, overwrite);
        }
      }

      return DocumentManagerImpl.createDirectoryWithRetry(targetLocation, ctx).getEntryID();
    }

    //create requisite parent directories if not present
    DocumentManagerImpl.createDirectoryWithRetry(FileSystemUtil.getParentFullName(targetLocation), ctx);

    try {
      // entryId now holds the id of the new copy, not the source.
      entryId = (fse.copyToLocal(-1, BridelinContextUtil.getVirtualServer(), FileSystemUtil.getParentFullName(targetLocation)
              , FileSystemUtil.getBaseName(targetLocation), principalId, overwrite)
              ).getEntryID();
    }
    finally {
      // The commit runs even when the copy throws, so the parent directories created above are
      // kept.
      ContentSystemServiceExFactory.getInstance().commitTransaction();
    }
    return entryId;
  }

  /**
   * This method moves a resource file to the specified path and returns the entry holder of that resource
   *
   * @param ctx the context loaded with right entitlements
   * @param entryId Id of the FileSystemEntry to move
   * @param base The string to remove from the file system path of the FileSystemEntry
   * @param target The path to replace the $base string with
   * @param overwrite Allow overwriting files and folders
   * @return FileSystemEntry the new entry holder of the moved resources
   */
  protected static FileSystemEntry moveResourceFiles(Context ctx, String entryId,
          String base, String target, boolean overwrite) throws BridelinException, PersistenceException {
    String movedEntryId = doMoveResourceFiles(ctx, entryId, base, target, overwrite);
    return BridelinFileSystemUtil.loadFileSystemEntryByRequest(movedEntryId, ctx);
  }

  /**
   * This method does all the leg work for moving resource files from one path to another and
   * returns the entry-id of the resource that was moved
   *
   * @param ctx the context loaded with right entitlements
   * @param entryId Id of the FileSystemEntry to move
   * @param base The string to remove from the file system path of the FileSystemEntry
   * @param target The path to replace the $base string with
   * @param overwrite Allow overwriting files and folders
   * @return the entry id of the moved resource
   */
  private static String doMoveResourceFiles(Context ctx, String entryId, String base,
      String target, boolean overwrite) throws BridelinException, PersistenceException {
    FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(entryId, ctx);
    String targetLocation = fse.getName().replaceFirst(Pattern.quote(base), Matcher.quoteReplacement(target));
    if (fse instanceof FileSystemDirectory) {
      FileSystemDirectory fsd = (FileSystemDirectory)fse;
      String[] fseChildren = fsd.getDirectoryContentsEntryIds(false,
          FileSystemDirectory.FileTypeFilter.SEARCH_ALL, 1, -1);
      if (null != fseChildren && fseChildren.length > 0) {
        for (String fseChild : fseChildren) {
          doMoveResourceFiles(ctx, fseChild, base, target, overwrite);
        }
      }
      // For a directory, only its children are moved. The id returned is that of the directory
      // found or created at the target location.
      return DocumentManagerImpl.createDirectoryWithRetry(targetLocation, ctx).getEntryID();
    }
    String parent = FileSystemUtil.getParentFullName(targetLocation);
    //create requisite parent directories if not present
    DocumentManagerImpl.createDirectoryWithRetry(parent, ctx);
    try {
      // The parent directory is created above because move places the entry under an existing
      // parent.
      fse.move(parent, FileSystemUtil.getBaseName(targetLocation), overwrite);
    }
    finally {
      ContentSystemServiceExFactory.getInstance().commitTransaction();
    }
    // This returns the same id that was passed in, and moveResourceFiles reloads the entry by it.
    return entryId;
  }

}
