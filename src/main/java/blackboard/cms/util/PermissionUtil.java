package blackboard.cms.util;

import blackboard.cms.apis.AccessControl;
import blackboard.cms.apis.AccessControlException;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class for utility methods related to CMS permission model
 */
public class PermissionUtil
{
  /**
   * Folder placed under the users top-level folder. Each permission context is a subfolder of it.
   */
  private static final String PERMISSION_FOLDER = "..permissions..";
  
  /**
   * Verify that the provided permission folder is accessible. If the folder does not exist nothing is checked.
   * An exception is thrown if it exists but is not accessible.
   * 
   * @param permissionContext name represent permission context
   * 
   * @throws BbSecurityException
   */
  public static void assertPermission(String permissionContext) throws BbSecurityException
  {
    // Parent P and context c give the tag P/..permissions../c. When P is empty, the tag is just
    // /c.
    StringBuilder sb = getPermissionFolderName();
    sb.append("/");
    sb.append(permissionContext);

    String permissionTag = FileSystemUtil.stripTrailingSlash(sb.toString());

    Context context = null;
    FileSystemEntry fse = null;
    
    try {
      // check quietly
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      // This lookup runs with the security manager overridden, so it tests only existence. A
      // missing folder means no restriction.
      fse = FileSystem.findEntry(BridelinData.getVirtualServer(), permissionTag, false, context);

      if (fse == null) {
        // no permission folder, nothing to check
        return;
      }
    }
    catch (Exception e)
    {
      throw new BbSecurityException("assertPermission failed:" + permissionContext, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }

    try {
      // check verbosely
      context = BridelinContextUtil.getContext();

      // This lookup runs without the override, so it is made under the caller's own access. A
      // thrown error or a null result becomes BbSecurityException.
      fse = FileSystem.getEntry(BridelinData.getVirtualServer(), permissionTag, false, context);
      if (fse == null) {
        // Here the entry was found by the quiet lookup but not for this caller.
        throw new AccessControlException(4, "permission not available:" + permissionTag);
      }
    }
    catch (Exception e)
    {
      // Rolled back before release because nothing in this context is committed.
      BridelinContextUtil.rollbackContext(context);
      throw new BbSecurityException("assertPermission failed:" + permissionContext, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
    }
  }

  /**
   * Verify the provided permission with assertPermission.
   * 
   * @param permissionContext name represent permission context
   * 
   * @return true if the permission check passes
   */
  public static boolean hasPermission(String permissionContext)
  {
    try {
      assertPermission(permissionContext);
    } catch (Exception e) {
      // Any failure, lookup errors included, counts as no permission.
      return false;
    }
    return true;
  }

  /**
   * Add permission folder  if it does not already exists. This method calls AccessControl.updateAccessPermissions and
   * any additional parameter or logic otherwise needed, in addition to creating the required folder.
   * 
   * @param permissionContext name represent permission context
   * @param principalList list of principal strings to add to the permission folder
   * @throws BbSecurityException 
   */
  public static void addPermissions(String permissionContext, List<String> principalList) throws BbSecurityException
  {
    StringBuilder sb = getPermissionFolderName();
    sb.append("/");
    sb.append(permissionContext);

    String permissionTag = FileSystemUtil.stripTrailingSlash(sb.toString());

    Context context = null;
    boolean contextCommitSucceed = false;
    FileSystemEntry fse = null;

    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      VirtualServer vs = BridelinData.getVirtualServer();
      // When the context folder already exists, nothing is created and only the access update
      // below runs.
      fse = FileSystem.findEntry(vs, permissionTag, false, context);

      if (fse == null)
      {
        // check for existence of the ..permissions.. folder first

        sb = getPermissionFolderName();
        String folder = FileSystemUtil.stripTrailingSlash(sb.toString());
        fse = FileSystem.findEntry(vs, folder, false, context);

        if (fse == null)
        {
          try
          {
            // Created under the permission folder's parent, with "NO_USER@PUBLIC" as owner.
            CreateDirectoryData cdd = new CreateDirectoryData(vs, getPermissionFolderParent(), PERMISSION_FOLDER, "NO_USER@PUBLIC");
            fse = FileSystem.createDirectory(cdd, context);
          }
          catch (DuplicateEntryException dee)
          {
            // path exists but we have to check to see if it's a directory or file
            // if it's a file, then we throw the exception, since we can't recover
            fse = FileSystem.findEntry(vs, folder, false, context);
            if (fse == null)
            {
              throw dee;
            }
            // the thing exists, so we'll assume that the thing is actually a folder
          }
        }

        // The found or created entry's name is used as the parent path for the context folder.
        CreateDirectoryData cdd = new CreateDirectoryData(vs, fse.getName(), permissionContext, "NO_USER@PUBLIC");
        FileSystem.createDirectory(cdd, context);
      }

      // Committed before updateAccessPermissions, so the folders exist outside this context when
      // permissions are applied.
      context.commitContext();
      contextCommitSucceed = true;
    }
    catch (Exception e)
    {
      throw new BbSecurityException("addPermissions failed:" + permissionContext, e);
    }
    finally
    {
      // Any failure before the commit rolls back, so no half-created folder pair is kept. Rollback
      // errors are swallowed to keep the original exception.
      if (!contextCommitSucceed)
      {
        try
        {
          context.rollbackContext();
        }
        catch (Exception e)
        {
          // don't log here, as we are in the middle of handling an exception anyways
        }
      }
      BridelinContextUtil.restoreSecurityManager(context);
    }

    try
    {
      AccessControl.updateAccessPermissions(permissionTag, principalList);
    }
    catch (Exception exc)
    {
      throw new BbSecurityException("updateAccessPermissions failed", exc);
    }
  }

  /**
   * Query the provided permission folder and get its content. This method access the provided permission path and get a
   * list of principal with read permission.
   * 
   * @param permissionContext name represent permission context
   * @return Map of principal representing the principal with Read access to permission folder
   * @throws BbSecurityException 
   */
  public static Map<String, String> getPrincipalListing(String permissionContext) throws BbSecurityException
  {
    StringBuilder sb = getPermissionFolderName();
    sb.append("/");
    sb.append(permissionContext);

    String permissionTag = FileSystemUtil.stripTrailingSlash(sb.toString());

    Context context = null;
    Map<String, String> listing = new HashMap<>();

    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);
      FileSystemEntry fse = FileSystem.findEntry(BridelinData.getVirtualServer(), permissionTag, false, context);

      if (fse == null)
      {
        // A missing folder gives an empty map, not an error.
        return listing;
      }

      // collect the principals with read access
      AccessControlEntry[] l_accessControlEntryList = fse.getPrincipalAccessControlEntries();

      for (AccessControlEntry entry : l_accessControlEntryList)
      {
        if (entry.isReadable())
        {
          // Keyed by principal ID, so a principal with several readable entries keeps only the
          // last one.
          listing.put(entry.getPrincipalID(), entry.toString());
        }
      }
    }
    catch (Exception e)
    {
      throw new BbSecurityException("getPrincipalListing failed:" + permissionContext, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
    return listing;
  }

  /**
   * Remove permissions if the permission folder exists. This method calls AccessControl.removeAccessPermissions and any 
   * additional parameter or logic otherwise needed.
   * 
   * @param permissionContext name represent permission context
   * @param principalList list of principal strings to remove from the permission folder
   * 
   * @throws BbSecurityException 
   */
  public static void removePermissions(String permissionContext, List<String> principalList) throws BbSecurityException
  {
    StringBuilder sb = getPermissionFolderName();
    sb.append("/");
    sb.append(permissionContext);

    String permissionTag = FileSystemUtil.stripTrailingSlash(sb.toString());

    Context context = null;

    try
    {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      VirtualServer vs = BridelinData.getVirtualServer();

      FileSystemEntry fse = FileSystem.findEntry(vs, permissionTag, false, context);
      if (fse == null)
      {
        // Nothing to remove when the folder is missing, so removeAccessPermissions is not called.
        return;
      }
    }
    catch (Exception e)
    {
      throw new BbSecurityException("removePermissions failed:" + permissionContext, e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }

    try
    {
      AccessControl.removeAccessPermissions(permissionTag, principalList);
    }
    catch (Exception exc)
    {
      throw new BbSecurityException("removePermissions failed", exc);
    }
  }
  
  public static StringBuilder getPermissionFolderName()
  {
    String parentFolder = getPermissionFolderParent();
    if (StringUtil.isEmpty(parentFolder))
    {
      // An empty parent yields an empty builder. Callers then build tags like "/context".
      return new StringBuilder();
    }
    else
    {
      StringBuilder sb = new StringBuilder(parentFolder);
      sb.append("/");
      sb.append(PERMISSION_FOLDER);
      return sb;
    }
  }

  private static String getPermissionFolderParent()
  {
    String tldName = BridelinData.Users.getTLDName();
    return tldName;
  }
}
