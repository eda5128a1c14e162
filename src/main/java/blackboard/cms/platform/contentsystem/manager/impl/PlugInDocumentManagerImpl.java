/*
 * Manages a plug-in's private content system folder, located at a path built from the content
 * system's plug-in area name and the plug-in's vendor id and handle. Each public method resolves
 * that location from the plug-in id through getFolderLocation, which loads the plug-in record each
 * time. Creating, loading and removing files all go through the shared document manager. Removals
 * run under an overridden security manager, which is restored afterwards.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;

import com.bridelin.security.api.Context;

import java.io.InputStream;

/**
 * Implementation class for {@link PlugInDocumentManager} services.
 * 
 */
public class PlugInDocumentManagerImpl extends ResourceLoader implements PlugInDocumentManager
{

  /**
   * {@inheritDoc}
   */
  public ResourceFolder getFolder(Id pluginId)
      throws PersistenceException
  {
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // The folder is created on first request, so callers get a folder even before any file has
    // been stored.
    return mgr.findOrCreateFolder(getFolderLocation(pluginId));
  }


  /**
   * {@inheritDoc}
   */
  public void removeResource(Id pluginId, String pathElement)
      throws KeyNotFoundException, PersistenceException
  {
    // Joined with a separator, as in loadFile: "a.png" and "/a.png" both give
    // "<tld>/<vendor>-<handle>/a.png".
    StringBuilder sb = new StringBuilder(ResourceUtil.normalizeResourceLocation(getFolderLocation(pluginId), pathElement));
    // The location is resolved before the context is taken, so an unknown plug-in id fails without
    // opening a context.
    Context context = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(context);
      ContentSystemServiceFactory.getInstance().getDocumentManager().remove(sb.toString());
    }
    catch (KeyNotFoundException e)
    {
      // doesn't need to exist to remove
    }
    catch (Exception exc)
    {
      // The message is built by calling getFolderLocation again, which reloads the plug-in record.
      throw new PersistenceException("Could not remove Content System folder for session: " + getFolderLocation(pluginId), exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  private String getFolderLocation(Id pluginId) throws PersistenceException
  {
    // Passing null as the second argument loads the plug-in without a caller-supplied connection.
    // A vendor id of vnd and a handle of tool give <tld>/vnd-tool.
    PlugIn p = PlugInDbLoader.Default.getInstance().loadById(pluginId, null);
    StringBuilder sb = new StringBuilder();
    sb.append(BridelinData.PlugIns.getTLDName());
    sb.append("/");
    sb.append(p.getVendorId());
    sb.append("-");
    sb.append(p.getHandle());
    return sb.toString();
  }


  /**
   * {@inheritDoc}
   */
  public void purgeFolder(Id pluginId) throws KeyNotFoundException, PersistenceException
  {
    // Removes the whole plug-in folder and everything in it, unlike removeResource, which targets
    // a single path inside it.
    String location = getFolderLocation(pluginId);
    Context context = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(context);
      ContentSystemServiceFactory.getInstance().getDocumentManager().remove(location);
    }
    catch (KeyNotFoundException e)
    {
      // doesn't need to exist to remove
    }
    catch (Exception exc)
    {
      throw new PersistenceException("Could not remove Content System folder for session: " + location, exc);
    }
    finally
    {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }


  /**
   * {@inheritDoc}
   */
  public ResourceFile createFile(Id pluginId,
                                 String pathElement,
                                 InputStream iStream,
                                 IDocumentManager.DuplicateFileHandling fCondition) throws KeyNotFoundException,
      PersistenceException
  {
    // The folder and path element are passed separately, and the document manager joins them and
    // applies the duplicate-file rule.
    return ContentSystemServiceFactory.getInstance().getDocumentManager().createFile(
                                                                                     getFolderLocation(pluginId),
                                                                                     pathElement, iStream, fCondition);
  }


  /**
   * {@inheritDoc}
   */
  public ResourceFile loadFile(Id pluginId, String pathElement) throws KeyNotFoundException,
      PersistenceException
  {
    return ContentSystemServiceFactory.getInstance().getDocumentManager().loadFile(
                                                                                   ResourceUtil.normalizeResourceLocation(getFolderLocation(pluginId), pathElement));
  }
}
