package blackboard.cms.bridelin.impl;

import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.recyclebin.RecycleBinManager;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.lang.reflect.Field;

/**
 * Impl methods for dealing with user home folders.
 */
public class BridelinUserDir {
  /** Escape character to be used when encoding characters */
  private static final char ESCAPE_CHAR = '=';

  /**
   * Returns the home directory path for a Blackboard User.
   *
   * @param usr The Blackboard User to obtain their home directory.
   * @return The canonical path to the user's home directory.
   */
  public static String getUserHomeDirectory(User usr) {
    String username = usr.getUserName();
    return getUserHomeDirectory( username );
  }

  /**
   * Returns the home directory path for a Blackboard User.
   *
   * @param username The name of the Blackboard User to obtain their home directory.
   * @return The canonical path to the user's home directory.
   */
  public static String getUserHomeDirectory(String username) {
    // Empty names, "guest" and any name already holding the escape character all resolve to "/"
    // rather than a folder under the users root. A name with '=' could otherwise collide with
    // another user's encoded name.
    return ( StringUtil.isEmpty( username ) || username.equals( "guest" ) || username.indexOf( ESCAPE_CHAR ) != -1 )
        ? "/" : BridelinData.Users.getTLDName() + "/" + encodeUsername( username );
  }

  private static String encodeUsername( final String username ) {
    // Use Bridelin's algorithm for deciding which characters to encode.
    final boolean[] okChars = getBridelinOkChars();
    final StringBuilder result = new StringBuilder( username.length() );
    for ( char c : username.toCharArray() ) {
      // Characters past the end of the table are kept as they are. If the reflective read failed,
      // the table is empty, so nothing at all gets encoded.
      if ( c >= okChars.length || okChars[c] ) {
        result.append( c );
      } else
        result.append( encodeChar( c ) );
    }

    // Names consisting only of dots are fully encoded.
    final String encodedName = result.toString();
    // Only "." and ".." have special meaning as path segments. They become "=2e" and "=2e=2e";
    // "..." and longer names stay literal.
    if ( encodedName.length() < 3 ) {
      if ( ".".equals( encodedName ) ) {
        return encodeChar( '.' );
      } else if ( "..".equals( encodedName ) ) {
        return encodeChar( '.' ) + encodeChar( '.' );
      }
    }
    return encodedName;
  }

  private static String encodeChar( char c ) {
    // Lowercase hex with no padding, so the width varies: '.' (0x2e) gives "=2e", ' ' gives "=20",
    // and char 7 gives "=7".
    final String hexCode = String.format( "%x", (int) c );
    return ESCAPE_CHAR + hexCode;
  }

  /** Uses reflection to get the actual private field from {@link InstallerUtil} not available through normal API. */
  private static boolean[] getBridelinOkChars() {
    try {
      // A static field, hence the null target on get. Any failure falls back to an empty table and
      // logs the error instead of throwing.
      Field field = ReflectionUtil.getPrivateField( InstallerUtil.class, "m_okChars" );
      return (boolean[]) field.get( null );
    }
    catch ( Exception e ) {
      LogServiceFactory.getInstance().logError( "Unexpected reflection error", e );
      return new boolean[] {};
    }
  }

  /**
   * Creates the home directory for a Blackboard User.
   *
   * @param usr The Blackboard User for whom the home directory should be created.
   * @return The canonical path to the user's home directory.
   * @throws DirectoryCreationException
   */
  public static String createUserDirectory(User usr) throws DirectoryCreationException {
    // Error code 5 covers users that are missing or not yet saved. Code 4 below is for a folder
    // that exists but belongs to someone else.
    if ( null == usr ) {
      throw new DirectoryCreationException( 5, "Null user" );
    }
    if ( !Id.isValidPkId( usr.getId() ) ) {
      throw new DirectoryCreationException( 5, "The user "
          + usr.getUserName() + " has not been persisted." );
    }
    Context ctx = null;
    try {
      VirtualServer vs = BridelinData.getVirtualServer();
      ctx = BridelinContextUtil.getContext();
      // The override is undone and the context released in the finally block, whether or not
      // creation succeeds.
      BridelinContextUtil.overrideSecurityManager( ctx );
      BlackboardUser bbUser = (BlackboardUser) BlackboardUser.buildBlackboardUser( usr );
      FileSystemDirectory fsd = findOrCreateUserHomeDirectory( vs, bbUser, ctx );
      // Every null from the lookup is reported with this "owned by another user" message and code
      // 4.
      if ( fsd == null )
        throw new DirectoryCreationException( 4,
            "A folder containing '" + usr.getUserName() + "' already exists and is owned by another user." );
      return fsd.getName();
    }
    catch ( Exception e ) {
      // Creation errors pass through unchanged; anything else is wrapped unchecked so the
      // signature stays narrow.
      if ( e instanceof DirectoryCreationException )
        throw (DirectoryCreationException) e;
      throw new RuntimeException( e );
    }
    finally {
      BridelinContextUtil.releaseContext( ctx );
      BridelinContextUtil.restoreSecurityManager( ctx );
    }
  }

  /**
   * @param username the user name whose home directory will be created
   * @throws DirectoryCreationException
   */
  public static void createUserDirectory(final String username) throws DirectoryCreationException {
    try {
      final User u = UserDbLoader.Default.getInstance().loadByUserName( username );
      createUserDirectory( u );
    }
    catch ( KeyNotFoundException knfe ) {
      throw new DirectoryCreationException( 5, "The user "
          + username + " does not exist." );
    }
    catch ( PersistenceException pe ) {
      throw new RuntimeException( pe );
    }
  }

  /**
   * Looks up the user's home directory, and if not found creates it.
   *
   * @param virtualServer The current virtual server.
   * @param xyUser The BlackboardUser to look up the home directory for.
   * @param context The context.
   * @return A FileSystemDirectory representing the home directory.
   * @throws PlugInException If an error occurs.
   */
  public static FileSystemDirectory findOrCreateUserHomeDirectory(VirtualServer virtualServer, BlackboardUser xyUser, Context context)
      throws PlugInException {
    return findOrCreateUserHomeDirectory( virtualServer, xyUser, context, true );
  }

  /**
   * Looks up the user's home directory, and if not found and if indicated creates it. If created, the user's home
   * directory is set to the new directory's virtual server and name.
   *
   * @param virtualServer The current virtual server.
   * @param xyUser The BlackboardUser to look up the home directory for.
   * @param context The context.
   * @param shouldCreateUserHomeDirIfNotExist The flag indicating whether the home directory needs to be created if it
   *          does not exist.
   * @return A FileSystemDirectory representing the home directory.
   * @throws PlugInException If an error occurs.
   */
  public static FileSystemDirectory findOrCreateUserHomeDirectory(VirtualServer virtualServer,
      BlackboardUser xyUser, Context context, boolean shouldCreateUserHomeDirIfNotExist)
          throws PlugInException {
    try {
      final String homeDirName = getUserHomeDirectory( xyUser.getUser() );

      // Look for user's existing home dir in Blackboard User
      FileSystemDirectory homeDir = xyUser.getHomeDirectory( context );
      boolean hasFailedValidation = false;
      // Use the user's home directory only if the principal ID matches; otherwise, continue to be sure.
      if ( homeDir != null ) {
        homeDir = validateDirectoryOwner( homeDir, xyUser );
        if ( homeDir != null ) {
          return homeDir;
        }
        hasFailedValidation = true;
      }

      // Only home directories under the users root are supported.
      final String usersRootPath = BridelinData.Users.getTLDName();
      // Rejects paths outside the users root, such as the "/" fallback when it does not share that
      // prefix, so nothing is created for those names.
      final boolean validUserHomeDirPath = homeDirName.startsWith( usersRootPath );
      if ( !validUserHomeDirPath )
        return null;

      // If not found, look for one at homeDirName.
      FileSystemDirectory fsd = (FileSystemDirectory) FileSystem.findEntry( virtualServer, homeDirName, false, context );
      // An existing folder at the expected path is reused only when its owner matches this user.
      if ( fsd != null ) {
        fsd = validateDirectoryOwner( fsd, xyUser );
        if ( fsd != null ) {
          return fsd;
        }
        hasFailedValidation = true;
      }

      // Only create it where content may be added.
      if ( !ContentAreaUtil.canAddContentToContentArea( homeDirName ) ) {
        return null;
      }

      // Not found, so create it if requested.
      return shouldCreateUserHomeDirIfNotExist ? createUserHomeFolder( xyUser, virtualServer, usersRootPath, homeDirName, hasFailedValidation, context ) : null;
    }
    catch ( Exception ex ) {
      LogServiceFactory.getInstance().logError( "Exception occurred in " + BridelinUserDir.class.getSimpleName() + ".findOrCreateUserHomeDirectory: ", ex );
      // PlugInExceptions are rethrown as they are. Other errors are wrapped with the user name, or
      // "?" when the user is unavailable.
      if ( ex instanceof PlugInException ) {
        throw (PlugInException) ex;
      }
      final String username = xyUser != null && xyUser.getUser() != null ? xyUser.getUser().getUserName() : "?";
      final String errmsg = String.format( "Could not find or create user home directory for user %s", username );
      throw new PlugInException( errmsg, ex );
    }
  }

  private static FileSystemDirectory validateDirectoryOwner(FileSystemDirectory directory, BlackboardUser xyUser) throws BridelinException {
    if ( null == directory ) {
      return null;
    }
    final String ownerPrincipalId = directory.getEntryOwnerPrincipalID();
    // Ownership is decided by principal match, not by folder name, so a folder named after the
    // user can still be rejected.
    if ( PrincipalManager.doPrincipalsMatch( ownerPrincipalId, xyUser.getPrincipalID() ) ) {
      return directory;
    } else {
      final String msg = String.format(
          "Not returning home directory %s for user %s because it is owned by another user (%s)",
          directory.getName(), xyUser.getUser().getUserName(), ownerPrincipalId );
      LogServiceFactory.getInstance().logDebug( msg );
      return null;
    }
  }

  /**
   * Moves the user's home directory to the new username. The call will return true if the rename was successful or if
   * the old home directory didn't exist.
   *
   * @return true
   * @throws PersistenceException
   * @throws BridelinException
   */
  public static boolean updateUserDirectory(final Id userId, final String oldUsername, final String newUsername)
      throws PersistenceException, BridelinException {
    // rename the folder
    final ContentSystemServiceEx csService = ContentSystemServiceExFactory.getInstance();
    final DocumentManagerEx docMgr = csService.getDocumentManagerEx();
    final String sourceLocation = getUserHomeDirectory( oldUsername );
    final String targetLocation = getUserHomeDirectory( newUsername );
    try {
      // An existing target makes the move fail instead of merging. Ownership is reassigned only
      // after the move has succeeded.
      docMgr.move( sourceLocation, targetLocation, IDocumentManager.DuplicateFileHandling.ThrowError, true );
      ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().changeOwnership( targetLocation, userId, true );

      // Make sure the recycle bin associated with the user gets restored.
      final RecycleBinManager recycleBinMgr = RecycleBinManager.Default.getInstance();
      // Strips the users root and its slash from the target: with root R, "R/newname" yields
      // "newname".
      final String folderName = targetLocation.replace( BridelinData.Users.getTLDName() + "/", "" );
      recycleBinMgr.restoreRecycleBinStatus( BridelinData.Users.getTLDName(), folderName );

      // Load the user ignoring row status so it is the currently associated user.
      final User user = ( (UserDbLoaderEx) UserDbLoaderEx.Default.getInstance() ).loadByIdIgnoreRowStatus( userId );
      updateUserHomeDirPath( user, sourceLocation, targetLocation );

      return true;
    }
    catch ( KeyNotFoundException e ) {
      // OK if it doesn't exist
      LogServiceFactory.getInstance().logDebug( "Rename " + sourceLocation + " to " + targetLocation + " failed", e );
      return true;
    }
  }

  /**
   * Updates the user with its current home directory. Returns normally even if the value was not changed. Throws a
   * runtime exception if there's an error committing the context.
   *
   * @param oldHomeDirectory The old path, or null
   */
  private static void updateUserHomeDirPath(final User user, final String oldHomeDirectory, final String newHomeDirectory) {
    final VirtualServer vs = BridelinData.getVirtualServer();
    Context ctx = null;
    boolean contextCommitSucceed = false;
    try {
      ctx = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager( ctx );
      final BlackboardUser bbUser = (BlackboardUser) BlackboardUser.buildBlackboardUser( user );
      final VirtualServer userVS = bbUser.getHomeDirectoryVirtualServer();
      final String actualHomeDirectory = bbUser.getHomeDirectoryName();
      final LogService log = LogServiceFactory.getInstance();
      // The stored path is replaced only when the virtual servers match and the stored path is
      // either unset or still the old one. Otherwise a warning is logged and nothing changes.
      if ( !vs.equals( userVS ) ) {
        log.logWarning( "Not updating Bridelin homeDirectory for user " + user.getUserName()
                      + " because virtual servers do not match.  Expected " + vs.getName() + ", found " + userVS.getName() );
      } else if ( null == actualHomeDirectory || actualHomeDirectory.equals( oldHomeDirectory ) ) {
        updateUserHomeDirectory( vs, bbUser, ctx, newHomeDirectory );
      } else {
        log.logWarning( "Not updating Bridelin homeDirectory for user " + user.getUserName()
                      + " because the old directory name does not match.  Expected " + oldHomeDirectory + ", found " + actualHomeDirectory );
      }
      // Commits even when nothing was updated. If the commit is not reached, the finally block
      // rolls back and ignores any rollback error.
      ctx.commitContext();
      contextCommitSucceed = true;
    }
    catch ( Exception e ) {
      throw new RuntimeException( e );
    }
    finally {
      if ( !contextCommitSucceed ) {
        try {
          ctx.rollbackContext();
        }
        catch ( Exception ignored ) {
          // ignore this
        }
      }
      BridelinContextUtil.restoreSecurityManager( ctx );
    }
  }

  /**
   * Updates the accounts home directory to the situation when folder name has change. It is assumed that name of the
   * folder has already changed at this point so we need to make sure user is now associated with this utmost new
   * location
   *
   * @throws PlugInException
   */
  private static void updateUserHomeDirectory(VirtualServer virtualServer, BlackboardUser user, Context context,
      String homeDirName) throws PlugInException {
    try {
      FileSystemDirectory fsd = (FileSystemDirectory) FileSystem.findEntry( virtualServer, homeDirName, false, context );
      // The folder must already be at its new path, so this runs only after the move.
      if ( fsd == null ) {
        throw new PlugInException( "Directory does not exist: " + homeDirName );
      }
      // Stores the name and server reported by the entry, not the string passed in.
      user.setHomeDirectory( fsd.getName(), fsd.getVirtualServer() );
      return;
    }
    catch ( PlugInException e ) {
      throw e;
    }
    catch ( Exception e ) {
      throw new PlugInException( "Error", e );
    }
  }

  /**
   * Attempt to create the User's home folder.
   *
   * @return the user home directory
   * @throws PersistenceException
   * @throws BridelinException
   */
  @SuppressWarnings("boxing")
  private static FileSystemDirectory createUserHomeFolder( BlackboardUser xyUser, VirtualServer vServer,
                                                           String usersRootPath, String homeDirName, boolean hasFailedValidation,
                                                           Context bridelinContext ) throws PersistenceException, BridelinException {
    try {
      BridelinContextUtil.overrideSecurityManager( bridelinContext );

      final String targetDir = FileSystemUtil.getBaseName( homeDirName );
      // Created with a placeholder owner; it is reassigned to the user right after creation.
      final CreateDirectoryData dirData = new CreateDirectoryData( vServer, usersRootPath, targetDir, "NO_USER@PUBLIC" );

      final Id userId = xyUser.getUser().getId();
      try {
        // Quota comes from the user's primary portal role. Without one, no folder is created.
        final PortalRole primaryRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId( userId );
        final long primaryRoleQuotaInBytes = ContentSystemSettings.Docstore.User.getDefaultQuotaBytesByRole( primaryRole.getRoleID() );
        dirData.setQuota( primaryRoleQuotaInBytes );
      }
      catch ( KeyNotFoundException knfe ) {
        // Check whether the user really exists in the database and bail either way.
        try {
          // Both loads only decide which log line applies; null is returned either way.
          User isItReal = UserDbLoader.Default.getInstance().loadById( userId );
          isItReal = ( (UserDbLoaderEx) UserDbLoaderEx.Default.getInstance() ).loadByUserNameFromDB( isItReal.getUserName() );
          LogServiceFactory.getInstance().logError( "Failed to load PortalRole for " + isItReal.getUserName(),
                                                    knfe );
          return null;
        }
        catch ( KeyNotFoundException knf ) {
          // User does not exist, expect this possibility and return null.
          return null;
        }
      }
      // Set only after a quota was found, since the missing-role path returns before this.
      dirData.setQuotaProtectedFlag( true );

      FileSystemDirectory fsd = null;
      try {
        fsd = FileSystem.createDirectory( dirData, bridelinContext );
        fsd.setOwner( xyUser.getPrincipalID() );

        if ( ContentSystemSettings.RecycleBin.User.isAvailable() && ContentSystemSettings.RecycleBin.User.getIsConverted() ) {
          final RecycleBinManager manager = RecycleBinManager.Default.getInstance();
          manager.createIndividualRecycleBin( fsd.getName() );
        }

        // Name and server are read before the commit; the user's home directory is set only after
        // it succeeds.
        final String name = fsd.getName();
        final VirtualServer vi = fsd.getVirtualServer();
        bridelinContext.commitContext();
        xyUser.setHomeDirectory( name, vi );
      }
      catch ( DuplicateEntryException ex ) {
        try {
          bridelinContext.rollbackContext();
        }
        catch ( BridelinException xe ) {
          LogServiceFactory.getInstance().logError( "Error rolling back context in BridelinSetup: ", xe );
        }
      }
      // Even after a successful create, the path is looked up again and returned only if the user
      // owns it. When validation already failed, the existing folder is known to be someone
      // else's, so fsd is returned as it stands.
      if ( !hasFailedValidation ) { // not already checked/failed validation
        fsd = (FileSystemDirectory) FileSystem.findEntry( vServer, homeDirName, false, bridelinContext );
        fsd = validateDirectoryOwner( fsd, xyUser );
      }
      return fsd;
    }
    finally {
      // Only the security override is undone here; releasing the context is left to the caller.
      BridelinContextUtil.restoreSecurityManager( bridelinContext );
    }
  }

}
