package blackboard.cms.filesystem;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.apis.DirectoryStructure;
import blackboard.cms.apis.FileImport;
import blackboard.cms.util.CSExceptionUtil;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.bb.api.storageServer.FileSystemBb;
import com.bridelin.bb.api.storageServer.InvalidContentReferenceException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.IOUtils;

/**
 * Wraps one Bridelin Context. Lookups, creation and permission checks run as that context's user.
 * Super user mode overrides the security manager on this same context until it is switched off.
 * The constructor is package-private, so outside code obtains instances through the static
 * getContext methods.
 */
@PublicAPI
public class CSContext
{

  // The underlying Bridelin context
  private final Context _context;
  /**
   * Holds the mode last requested through isSuperUser(boolean). It is set to true even when no
   * override was made because the context was already admin.
   */
  private boolean _isSuperUser;

  /**
   * Gets a CS context for the user, which is the Blackboard wrapper for the Bridelin context.
   * 
   * @param user
   *          The Blackboard user.
   * @return A CS context for the given user.
   * @throws CSFileSystemException
   */
  public static CSContext getContext(User user) throws CSFileSystemException
  {
    // Any failure, including failure to build a context for the user, surfaces as
    // CSFileSystemException.
    try {
      Context ctx = BridelinContextUtil.getContext(user);
      return new CSContext(ctx);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Gets a Blackboard wrapper for the Bridelin context created by standard framework.
   * 
   * @return The standard Bb context.
   * @throws CSFileSystemException
   */
  public static CSContext getContext() throws CSFileSystemException
  {
    try {
      Context ctx = BridelinContextUtil.getContext();
      return new CSContext(ctx);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }

  }

  /**
   * Wraps a given Bridelin context in a Blackboard context.
   * 
   * @param ctx
   *          The Bridelin context for the current session and user.
   * @return A Blackboard context wrapping the given Bridelin context.
   * @throws CSFileSystemException
   */
  public static CSContext getContext(Context ctx) throws CSFileSystemException
  {
    try {
      // The given context is wrapped without checks. With a null context, commit returns without
      // doing anything.
      return new CSContext(ctx);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Commits the changes made through this context.
   * 
   * @throws BridelinException
   */
  public void commit() throws BridelinException
  {
    if (_context == null) {
      return;
    }
    _context.commitContext();

  }

  /**
   * Rolls back the changes made through this context.
   * 
   * @throws CSFileSystemException
   */
  public void rollback() throws CSFileSystemException
  {
    try {
      _context.rollbackContext();
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }

  }

  /**
   * @return true if the super user mode is currently set for this context.
   */
  public boolean isSuperUser()
  {
    return _isSuperUser;
  }

  /**
   * Sets the super user mode. When set to true, the effective user for this context is the admin user, so the user can
   * do anything. Useful to get under some restrictions.
   * 
   * @param isSuperUser
   */
  public void isSuperUser(boolean isSuperUser)
  {
    if (isSuperUser) {
      try {
        if (!_isSuperUser) {
          // Check the security manager context before overriding security.
          // If the security manager context is already admin, the context will restore to admin.
          // However, if we override another context, restoring will revert to the regular old context.
          if (!_context.isAdminSecurityManager()) {
            BridelinContextUtil.overrideSecurityManager(_context);
          }
        }
      } catch (Exception exc) {
        throw new NestedRuntimeException("could not override security manager", exc);
      }
    } else {
      // Switching the mode off always calls restore, whatever the current flag is.
      BridelinContextUtil.restoreSecurityManager(_context);
    }

    _isSuperUser = isSuperUser;
  }

  /**
   * @param fse
   *          the CSEntry
   * @return true if the user has read permission on the given entry.
   * @throws CSFileSystemException
   */
  public boolean canRead(CSEntry fse) throws CSFileSystemException
  {
    // A null entry reports no permission instead of throwing. canWrite, canDelete, canManage and
    // isOwner follow the same rule.
    CSEntry cse = fse;
    if (cse == null) {
      return false;
    } else {
      try {
        return getBridelinContext().isEntryReadable(cse.getFileSystemEntry());
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    }
  }

  /**
   * @param fse
   *          the CSEntry
   * @return true if the user has write permission on the given entry.
   * @throws CSFileSystemException
   */
  public boolean canWrite(CSEntry fse) throws CSFileSystemException
  {
    CSEntry cse = fse;
    if (cse == null) {
      return false;
    } else {
      try {
        return getBridelinContext().isEntryWriteable(cse.getFileSystemEntry());
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    }
  }

  /**
   * @param fse
   *          the CSEntry
   * @return true if the user has delete permission on the given entry.
   * @throws CSFileSystemException
   */
  public boolean canDelete(CSEntry fse) throws CSFileSystemException
  {
    CSEntry cse = fse;
    if (cse == null) {
      return false;
    } else {
      try {
        return getBridelinContext().isEntryDeleteable(cse.getFileSystemEntry());
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    }
  }

  /**
   * @param fse
   *          the CSEntry
   * @return true if the user has manage permission on the given entry.
   * @throws CSFileSystemException
   */
  public boolean canManage(CSEntry fse) throws CSFileSystemException
  {
    CSEntry cse = fse;
    if (cse == null) {
      return false;
    } else {
      try {
        return getBridelinContext().isEntryPermissionable(cse.getFileSystemEntry());
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    }
  }

  /**
   * @param fse
   *          the CSEntry
   * @return true if the user is the owner of the given entry.
   * @throws CSFileSystemException
   */
  public boolean isOwner(CSEntry fse) throws CSFileSystemException
  {
    CSEntry cse = fse;
    if (cse == null) {
      return false;
    } else {
      try {
        return getBridelinContext().isEntryOwner(cse.getFileSystemEntry());
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    }
  }

  /**
   * Gets a Blackboard wrapper for the entry represented by the given path.
   * 
   * @param path
   *          The path of the entry.
   * @return A wrapper for the entry at the given path.
   * @throws CSFileSystemException
   */
  public CSEntry findEntry(String path) throws CSFileSystemException
  {
    path = BridelinUtil.removeExtraSlashes(path);

    try {
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, _context);
      // A missing entry returns null rather than throwing, so callers must check the result.
      if (null == fse) {
        LogServiceFactory.getInstance().logDebug("loadEditableFileSystemEntry failed for " + path);
        return null;
      } else {
        return CSEntry.createFromFileSystemEntry(fse, this);
      }
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Creates a file and writes the provided input stream to it. Does not overwrite a pre-existing file.
   * 
   * @param parentDir
   *          The path of the parent directory.
   * @param fileName
   *          The name of the file.
   * @param is
   *          The input stream.
   * @return A Blackboard wrapper for the newly-created file.
   * @throws CSFileSystemException
   */
  public CSFile createFile(String parentDir, String fileName, InputStream is) throws CSFileSystemException
  {
    // By default an existing file is not overwritten.
    return createFile(parentDir, fileName, is, false);
  }

  /**
   * Creates a file and writes the provided input stream to it. If the file already exists, it can be overwritten.
   * 
   * @param parentDir
   *          The path of the parent directory.
   * @param fileName
   *          The name of the file.
   * @param is
   *          The input stream.
   * @param overwrite
   *          If true, file entry will be overwritten if it exists. If false, file entry will not be overwritten if it
   *          exists.
   * @return A Blackboard wrapper for the newly-created file.
   * @throws CSFileSystemException
   */
  public CSFile createFile(String parentDir, String fileName, InputStream is, boolean overwrite) throws CSFileSystemException
  {
    return createFile(parentDir, fileName, is, overwrite, false);
  }

  /**
   * Creates a file from previously-uploaded content.
   * 
   * @param parentDir
   * @param fileName
   * @param is
   *          The input stream populated with a temporary content reference.
   * @param overwrite
   * @return A Blackboard wrapper for the newly-created file.
   * @throws CSFileSystemException
   */
  public CSFile createFileFromTemporaryReference(String parentDir, String fileName, InputStream is, boolean overwrite)
      throws CSFileSystemException
  {
    return createFile(parentDir, fileName, is, overwrite, true);
  }

  /**
   * New files take the parent directory's owner, not the context user. Parents that are
   * dynamically built are rejected. Every BridelinException raised here is reported with the message
   * that the parent directory does not exist.
   */
  private CSFile createFile(String parentDir, String fileName, InputStream is, boolean overwrite, boolean fromTemporaryReference)
      throws CSFileSystemException
  {
    parentDir = BridelinUtil.removeExtraSlashes(parentDir);

    try {
      FileSystemEntry parentFse = BridelinFileSystemUtil.findFileSystemEntryByRequest(parentDir, _context);
      if (BridelinData.isDynamicallyBuilt(parentDir)) {
        // At some point, for custom folders, the custom class will need to allow this if it has insert capabilities
        throw new CSFileSystemException("Cannot create file in the custom parent directory " + parentDir + ".");
      }
      String ownerID = parentFse.getEntryOwnerPrincipalID();

      String mimeType = FileImport.getMimeType(fileName);

      CSFile result;

      // If the input stream is a temporary content reference, re-create the file now.
      if (fromTemporaryReference) {
        // In this mode the stream holds the reference as text and is read whole as UTF-8. It does
        // not carry the file's content.
        String tempReference = IOUtils.toString(is, "UTF-8");
        CreateFileData fileData = new CreateFileData(BridelinContextUtil.getVirtualServer(), parentDir, fileName, mimeType, ownerID, null);
        fileData.setOverwriteFlag(overwrite);

        FileSystemFile fsf = FileSystemBb.createFileFromContentReference(fileData, tempReference, _context);

        result = (CSFile) CSEntry.createFromFileSystemEntry(fsf, this);
      }
      // The file has new content that needs to be written now.
      else {
        CreateFileData cfd = new CreateFileData(BridelinContextUtil.getVirtualServer(), parentDir, fileName, FileImport
            .getMimeType(fileName), ownerID, is);
        cfd.setOverwriteFlag(overwrite);

        // doPrivileged lets the creation run with this class's permissions even when less
        // privileged code is on the calling stack.
        FileSystemFile fsf = AccessController.doPrivileged(new PrivilegedExceptionAction<FileSystemFile>()
        {
          public FileSystemFile run() throws Exception
          {
            return FileSystem.createFile(cfd, _context);
          }
        });
        result = (CSFile) CSEntry.createFromFileSystemEntry(fsf, this);
      }

      return result;
    } catch (InvalidContentReferenceException invalidReference) {
      throw new CSFileSystemException("Failed to restore from temporary content reference", invalidReference);
    } catch (BridelinException xe) {
      throw new CSFileSystemException("Parent directory " + parentDir + " does not exist.", xe);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Creates a directory in the given parent directory.
   * 
   * @param parentDir
   *          The path of the parent directory.
   * @param dirName
   *          The name of the directory.
   * @return A Blackboard wrapper for the newly-created directory.
   * @throws CSFileSystemException
   */
  public CSDirectory createDirectory(String parentDir, String dirName) throws CSFileSystemException
  {
    parentDir = BridelinUtil.removeExtraSlashes(parentDir);
    try {
      FileSystemEntry parentFse = BridelinFileSystemUtil.findFileSystemEntryByRequest(parentDir, _context);

      if (BridelinData.isDynamicallyBuilt(parentDir)) {
        // At some point, for custom folders, the custom class will need to
        // allow this if it has insert capabilities
        throw new CSFileSystemException("Can not create directory in the custom parent directory " + parentDir + ".");
      }
      String ownerID = parentFse.getEntryOwnerPrincipalID();

      // The new directory is owned by the parent's owner, not by the context user.
      CreateDirectoryData cdd = new CreateDirectoryData(BridelinContextUtil.getVirtualServer(), parentDir, dirName, ownerID);
      FileSystemDirectory fsd = FileSystem.createDirectory(cdd, _context);

      return (CSDirectory) CSEntry.createFromFileSystemEntry(fsd, this);
    } catch (BridelinException xe) {
      throw new CSFileSystemException("createDirectory: Parent directory " + parentDir + " does not exist.", xe);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Gets the home directory for the user.
   * 
   * @param usr
   *          The Blackboard user.
   * @return The home directory for the user.
   * @throws CSFileSystemException
   */
  public CSDirectory getUserDirectory(User usr) throws CSFileSystemException
  {
    try {
      // A user without a valid id returns null, and no home directory is looked up or created.
      if (!Id.isValidPkId(usr.getId())) {
        return null;
      }

      BlackboardUser bbUser = (BlackboardUser) BlackboardUser.buildBlackboardUser(usr);
      // Creates the home directory if it does not exist yet.
      FileSystemDirectory userDir = BridelinUserDir.findOrCreateUserHomeDirectory(BridelinContextUtil.getVirtualServer(), bbUser, _context);

      return (CSDirectory) CSEntry.createFromFileSystemEntry(userDir, this);
    } catch (Exception e) {
      throw CSExceptionUtil.castToCSFileSystemException(e);
    }
  }

  /**
   * Gets the root course directory for the course.
   * 
   * @param crs
   *          The Blackboard course.
   * @return The root directory for the course.
   * @throws CSFileSystemException
   */
  public CSDirectory getCourseDirectory(Course crs) throws CSFileSystemException
  {
    String path = DirectoryStructure.getPathForCourse(crs);
    // Returns null for a course with no id set or no path. Otherwise the root directory is created
    // if needed and then looked up. The lookup can still return null.
    if (crs.getId().isSet() && (DirectoryStructure.getPathForCourse(crs) != null)) {
      try {
        BridelinSetup.createCourseRootDirectory(BridelinContextUtil.getVirtualServer(), crs, _context);
        return (CSDirectory) findEntry(path);
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    } else {
      return null;
    }
  }

  /**
   * Gets the EReserves directory for the course.
   * 
   * @param crs
   *          The Blackboard course.
   * @return The EReserves directory for the course.
   * @throws CSFileSystemException
   */
  public CSDirectory getCourseEReservesDirectory(Course crs) throws CSFileSystemException
  {
    String path = DirectoryStructure.getPathForCourseEReserves(crs);
    if (crs.getId().isSet() && (DirectoryStructure.getPathForCourse(crs) != null)) {
      try {
        // Ensures the library directory exists before it is looked up.
        BridelinSetup.createCourseLibraryDirectory(BridelinContextUtil.getVirtualServer(), crs, _context);
        return (CSDirectory) findEntry(path);
      } catch (Exception e) {
        throw CSExceptionUtil.castToCSFileSystemException(e);
      }
    } else {
      return null;
    }
  }

  /**
   * Package-private; the static getContext methods are the public way to obtain an instance.
   */
  CSContext(Context context)
  {
    _context = context;
  }

  /**
   * @return The underlying Bridelin context.
   */
  public Context getBridelinContext()
  {
    // The returned object is the same context this wrapper uses, so it shares state such as
    // uncommitted changes and any security manager override.
    return _context;
  }
}
