/*
 * Session-scoped document operations that resolve a caller's path against the current session's
 * folder and delegate the actual work to the private document manager. Remove and load keep paths
 * that already start with the sessions top-level name and join all others to the session folder.
 * Create and copy take the parent from paths starting with "/". getFolderLocation supplies the
 * session folder and establishes a session when the context has none or its key is -1. The access
 * check tests whether a location starts with the user's web session directory under the internal
 * top-level name, or with the anonymous folder under the sessions top-level name.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.bridelin.storageServer.api.FileSystemUtil;

import java.io.InputStream;

public class SessionDocumentManagerImpl extends ResourceLoader implements SessionDocumentManager
{

  /**
   * @see blackboard.platform.contentsystem.manager.SessionDocumentManager#getFolder()
   */
  public ResourceFolder getFolder() throws PersistenceException
  {
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .getSessionFolder(ContextManagerFactory.getInstance().getContext().getSession());
  }

  /**
   * @see blackboard.platform.contentsystem.manager.SessionDocumentManager#removeResource(java.lang.String)
   */
  public void removeResource(String pathElement) throws KeyNotFoundException, PersistenceException
  {
    String location = null;
    // Formatting happens first so that the prefix test below sees the normalized form.
    pathElement = ResourceUtil.formatPathElement(pathElement);

    // A path already under the sessions root is used as given, and anything else is taken as
    // relative to this session's folder.
    if (pathElement.startsWith(BridelinData.Sessions.getTLDName()))
    {
      location = pathElement;
    }
    else
    {
      location = ResourceUtil.normalizeResourceLocation(getFolderLocation(), pathElement);
    }

    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(location);
  }

  /**
   * Returns the location of the current session's folder
   * 
   * @throws PersistenceException
   */
  private String getFolderLocation() throws PersistenceException
  {
    // Reference to the current context
    Context ctx = ContextManagerFactory.getInstance().getContext();

    // Attempt to retrieve the current session
    BbSession session = ctx.getSession();

    // A key of -1 is treated the same as having no session at all.
    if (session == null || session.getBbSessionKey() == -1)
    {
      // No usable session, so establish a new one
      try
      {
        // A failure here is logged and rethrown as an unchecked exception, so it escapes callers
        // as PersistenceRuntimeException rather than as the declared PersistenceException.
        session = SessionDocumentManager.establishSafeBbSession(ctx);
      }
      catch (PersistenceException e)
      {
        String msg = "Failure establishing context for SessionDocumentManager";
        LogServiceFactory.getInstance().logError(msg, e);

        // Rethrow
        throw new PersistenceRuntimeException(msg, e);
      }
    }

    return session.getSessionFolder().getLocation();
  }

  /**
   * @see blackboard.platform.contentsystem.manager.SessionDocumentManager#purgeFolder()
   */
  public void purgeFolder() throws KeyNotFoundException, PersistenceException
  {
    // Purge it
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().purgeSessionFolder(
        ContextManagerFactory.getInstance().getContext().getSession());
  }

  public ResourceFile createFile(String pathElement, InputStream iStream,
      IDocumentManager.DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException
  {
    String parentFolder = "";

    // Only a path starting with "/" supplies its own parent, and a relative path leaves
    // parentFolder empty.
    if (pathElement.startsWith("/"))
    {
      parentFolder = FileSystemUtil.getParentFullName(pathElement);
    }
    // An empty parent, whether from a relative path or from an absolute path that yields no parent
    // name, falls back to the session folder.
    parentFolder = parentFolder.length() > 0 ? parentFolder : getFolderLocation();
    // Once a parent is chosen, only the path's base name is kept and joined to that parent.
    pathElement = (parentFolder.length() > 0) ? FileSystemUtil.getBaseName(pathElement) : pathElement;

    String location = ResourceUtil.normalizeResourceLocation(parentFolder, pathElement);

    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(location, iStream,
        fCondition);
  }

  public ResourceFile copyFile(String pathElement, ResourceFile resource) throws KeyNotFoundException,
      PersistenceException
  {
    String parentFolder = "";

    if (pathElement.startsWith("/"))
    {
      parentFolder = FileSystemUtil.getParentFullName(pathElement);
    }
    parentFolder = parentFolder.length() > 0 ? parentFolder : getFolderLocation();
    pathElement = (parentFolder.length() > 0) ? FileSystemUtil.getBaseName(pathElement) : pathElement;

    String location = ResourceUtil.normalizeResourceLocation(parentFolder, pathElement);

    // The copy goes into the parent of the computed location under its base name, and a clash with
    // an existing name is resolved by renaming.
    return (ResourceFile) ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().copyResources(
        resource.getLocation(), FileSystemUtil.getParentFullName(location), FileSystemUtil.getBaseName(location),
        IDocumentManager.DuplicateFileHandling.Rename);
  }

  public ResourceFolder findOrCreateFolder(String pathElement) throws PersistenceException
  {
    // Unlike load and remove, there is no top-level prefix check here, so every path is joined to
    // the session folder.
    String location = ResourceUtil.normalizeResourceLocation(getFolderLocation(), pathElement);

    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().findOrCreateFolder(location);
  }

  public ResourceFile loadFile(String pathElement) throws KeyNotFoundException, PersistenceException
  {
    pathElement = ResourceUtil.formatPathElement(pathElement);

    // Same rule as removeResource: a path under the sessions root is loaded directly, and any
    // other path is resolved against the session folder.
    if (pathElement.startsWith(BridelinData.Sessions.getTLDName()))
    {
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(pathElement);
    }
    else
    {
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(
          ResourceUtil.normalizeResourceLocation(getFolderLocation(), pathElement));
    }
  }

  public boolean isAccessibleByLoggedOnUser(String location, BbSession session) throws PersistenceException
  {
    // An empty location is rejected before the session is touched.
    if (StringUtil.isEmpty(location))
    {
      return false;
    }

    String path = null;
    try
    {
      // The user's own area is the web session directory under the internal top-level name, and a
      // failure resolving it is reported as a PersistenceException.
      path = ResourceUtil.normalizeResourceLocation(BridelinData.Internal.getTLDName(), session.getWebSessionDirectory());
    }
    catch (FileSystemException e)
    {
      throw new PersistenceException(e);
    }

    // Folders under the anonymous sessions location are open to any caller.
    String anonymous = ResourceUtil.normalizeResourceLocation(BridelinData.Sessions.getTLDName(), "anonymous");

    // If either a web session folder for the logged in user or an anonymous folder
    // then this folder is accessible
    return (location.startsWith(path) || location.startsWith(anonymous));
  }

  public ResourceFolder createUniqueFolder() throws PersistenceException
  {
    // A fresh UUID serves as the folder name, so each call creates its folder inside the session
    // folder through findOrCreateFolder.
    return findOrCreateFolder(UuidFactory.createUuid());
  }

}
