/*
 * Writes, loads, checks and removes a user's avatar image in the private content store, inside a
 * per-user folder chosen by avatar type. Each avatar is one file always named "avatar.image" in
 * the folder that getFolderLocation resolves, so a new upload overwrites the old one. After a
 * write or a removal, the user's local image directory is deleted and the user record is touched,
 * marking that something changed.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.apis.FileImport;
import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.data.PrivateDataHandler;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.platform.user.UserManagerEx;
import blackboard.util.FileUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;

import java.io.File;
import java.io.InputStream;

/**
 * Implements the management of avatar documents.
 * 
 *
 */
public class AvatarDocumentManagerImpl implements AvatarDocumentManager
{
  public ResourceFile createFile(MyPlacesUtil.AvatarType type, Id userId, String fileName, InputStream iStream)
      throws PersistenceException
  {
    // The folder is found or created before the write, so the first upload for a user also works.
    String imageLocation = getFolderLocation(userId, type);
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    mgr.findOrCreateFolder(imageLocation);
    // The caller's fileName only picks the MIME type; the stored name is fixed.
    String mimeType = FileImport.getMimeType(fileName);
    // The file is owned by the user's principal, which is converted from the user id.
    String ownerID = BlackboardUser.bbUserIdToBridelinPrincipalID(userId);
    CreateFileData cfd = new CreateFileData(BridelinContextUtil.getVirtualServer(), imageLocation, "avatar.image",
        mimeType, ownerID, iStream);
    // Overwrite lets a new upload replace the existing avatar.image in place.
    cfd.setOverwriteFlag(true);
    Context ctx = null;
    try
    {
      ctx = BridelinContextUtil.getContext();
      // The security manager is overridden only for the store write; the finally block restores
      // it.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemFile fsf = FileSystem.createFile(cfd, ctx);
      // The local copy is purged only after the store write succeeds, so a failed upload leaves
      // the old local image in place.
      purgeLocalFolders(userId);
      return (ResourceFile)PrivateDataHandler.getProxyInstance(ResourceFile.class, new ContentSystemFile(fsf));
    }
    catch (BridelinException e)
    {
      String msg = String.format("Could not create avatar for [%s]", userId.getExternalString());
      // Store errors come out as PersistenceException naming the user's external id.
      throw new PersistenceException(msg, e);
    }
    finally
    {
      // Release, restore and touchUser all run on failure too, so the user is marked changed even
      // when creation threw.
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
      // update the user entity to mark that something happened
      UserManagerEx userManager = (UserManagerEx) UserManagerEx.Factory.getInstance();
      userManager.touchUser(userId);
    }
  }

  public ResourceFile loadAvatarFile(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException
  {
    // Joins the folder with the same fixed file name that createFile writes, so this loads the
    // file createFile stored.
    String avatarLocation = ResourceUtil.normalizeResourceLocation(new String[] { getFolderLocation(userId, type),
        "avatar.image" });
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(avatarLocation);
  }
  

  public boolean resourceExists(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException
  {
    String avatarLocation = ResourceUtil.normalizeResourceLocation(new String[] { getFolderLocation(userId, type),
        "avatar.image" });
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().resourceExists(avatarLocation);
  }

  @SuppressWarnings("deprecation")
  private String getFolderLocation(Id userId, MyPlacesUtil.AvatarType type) {
    // Only the user type counts as user-uploaded; system, or any other type, goes to the other
    // folder.
    boolean userUploaded = type.equals(MyPlacesUtil.AvatarType.user) ? true : false;
    UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
    return uMgr.getAvatarLocation(userUploaded, false, userId);
  }

  public void removeResource(MyPlacesUtil.AvatarType type, Id userId) throws PersistenceException
  {
    // A null type recurses once per type, and each of those calls also purges and touches, so with
    // null this happens three times in all.
    if (type == null) {
      // null removes both user and system avatars
      removeResource(MyPlacesUtil.AvatarType.system, userId);
      removeResource(MyPlacesUtil.AvatarType.user, userId);
    } else {
      String avatarLocation = getFolderLocation(userId, type);
      // The whole folder for that type is removed, not just the avatar.image file inside it.
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(avatarLocation);
    }
    
    purgeLocalFolders(userId);
    
    // update the user entity to mark that something happened
    UserManagerEx userManager = (UserManagerEx) UserManagerEx.Factory.getInstance();
    userManager.touchUser(userId);
  }
  
  /**
   * Purges the local versions of the user's image folders.
   *
   * @param userId the user id
   * @throws PersistenceException if problems occur
   */
  @SuppressWarnings("deprecation")
  private void purgeLocalFolders(Id userId) throws PersistenceException
  {
    UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
    try
    {
      // The directory is fetched with the same flag values that getFolderLocation uses for
      // user-uploaded avatars, whatever type was changed.
      File imageDir = uMgr.getAvatarDirectory(true, false, userId);
      FileUtil.delete(imageDir);
    }
    catch (Exception exc)
    {
      // Any failure here becomes a PersistenceException; createFile catches only
      // BridelinException, so this one reaches its caller.
      throw new PersistenceException(exc);
    }
  }

 
}
