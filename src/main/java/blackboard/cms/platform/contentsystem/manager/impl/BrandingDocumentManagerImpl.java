/*
 * Manages branding files and folders in the private content store under a path made of the store's
 * top-level name, "/branding", an optional type segment and an optional name segment.
 * getFolderLocation builds that full path for existence checks, removal and local copies.
 * getBrandingStub builds only the tail from "/branding" on, which is what the inherited create,
 * load and private-copy helpers receive. Lookups that miss turn KeyNotFoundException into false or
 * null instead of passing it on.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * Implementation docs described by the implemented interface.
 * 
 *
 */
public class BrandingDocumentManagerImpl extends CommonDocumentManager implements BrandingDocumentManager
{
  /**
   * The tail end of the location path for branding stuff.
   */
  private static final String BRANDING_STUB = "/branding";
  
  @Override
  public boolean folderExists(String type, String name) throws PersistenceException
  {
    // The name is appended too, so this checks the named folder, or the type folder when the name
    // is empty.
    String resourcePath = getFolderLocation(type, name);
    return resourceExists(resourcePath);
  }
  
  @Override
  public boolean isNonEmptyFolder(String type, String name) throws PersistenceException
  {
    // is this a valid type?
    if (!StringUtil.isEmpty(name) &&
        type != null &&
        ("".equals(type) || 
         "colorpalettes".equals(type) ||
         "themes".equals(type))) {
      String location = getFolderLocation(type, name);
      
      try {
        Resource resource = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource(location);
        // A file at that path counts as false, as does a folder with no children.
        return resource != null && resource instanceof ResourceFolder && !((ResourceFolder)resource).isEmpty();
      } catch (KeyNotFoundException e) {
        return false;
      }
    }
    
    return false;
  }

  @Override
  public boolean isFileOrNonEmptyFolder(String uri) throws PersistenceException
  {
    Resource resource = getUriAsResource(uri);
    // A FILE passes; anything else is treated as a folder and passes only when it has children.
    return resource != null && (Resource.Type.FILE.equals(resource.getType()) || !((ResourceFolder)resource).isEmpty()); 
  }

  @Override
  public boolean uriExistsAsResource(String uri) throws PersistenceException
  {
    // does this URI refer to a real branding resource?
    return getUriAsResource(uri) != null;
  }
  
  @Override
  public boolean pathExists(String resourcePath) throws PersistenceException
  {
    // Unlike folderExists, the path is checked exactly as given, with no top-level or branding
    // prefix added.
    return resourceExists(resourcePath);
  }

  @Override
  public void removeResource(String type, String name, String resource, Id linkParentId) throws PersistenceException
  {
    
    // Links under linkParentId are unregistered before the files are removed, and only when the id
    // is a valid key.
    if (Id.isValidPkId(linkParentId)) {
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(null, linkParentId);
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(getFolderLocation(type, name));
    
    // A null or empty resource removes the whole folder; purgeFolder depends on this by passing
    // null.
    if (!StringUtil.isEmpty(resource)) {
      sb.append("/");
      sb.append(resource);
    }
    
    removeResource(sb.toString());
  }
  
  private String getFolderLocation(String type, String name) {
    StringBuilder sb = new StringBuilder();
    sb.append(BridelinData.Internal.getTLDName());
    sb.append(getBrandingStub(type));
    
    // Example: type "themes" and name "blue" give <top-level>/branding/themes/blue, while an empty
    // type and name give just <top-level>/branding.
    if (StringUtil.notEmpty(name)) {
      sb.append("/");
      sb.append(name);
    }
    
    return sb.toString();
  }

  @Override
  public void purgeFolder(String type, String name, Id linkParentId) throws KeyNotFoundException, PersistenceException
  {
    removeResource(type, name, null, linkParentId);
  }

  @Override
  public ResourceFile createFile(String type, String name, File baseDir, File source, Id linkParentId) throws Exception
  {
    String stub = getBrandingStub(type);
    // Only the stub goes in; name, baseDir and source are handed to the helper separately.
    return copyFileToPrivate(stub, name, baseDir, source, linkParentId, null);
  }

  @Override
  public ResourceFile loadFile(String type, String name, String resource) throws KeyNotFoundException,
      PersistenceException
  {
    String stub = getBrandingStub(type);
    return loadResource(stub, name, resource);
  }

  @Override
  public void copyToLocalResources(String type, String name, File target, boolean deleteSource) throws PersistenceException
  {
    String path = getFolderLocation(type, name);
    // Here the full path is passed, unlike the stub used for the copy into private resources.
    makeLocalCopy(path, name, target, deleteSource);
  }

  @Override
  public void copyToPrivateResources(String type, String name, File baseDir, File source, Id linkParentId) throws PersistenceException
  {
    String stub = getBrandingStub(type);
    makePrivateCopy(stub, name, baseDir, source, linkParentId, null);
  }

  /**
   * Finds whether or not the uri refers to a valid private resource.
   *
   * @param uri the URI
   * @return the Resource object pointed to by the uri, null if nothing is found
   * @throws PersistenceException if problems occur
   */
  private Resource getUriAsResource(String uri) throws PersistenceException
  {
    if (StringUtil.notEmpty(uri)) {
      try {
        // The URI is joined to the top-level name alone, without "/branding", so any URI under
        // that root resolves, branding or not.
        return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource(ResourceUtil.normalizeResourceLocation(new String[] {BridelinData.Internal.getTLDName(), uri}));
      } catch (KeyNotFoundException e) {
        return null;
      }
    }
    
    return null;
  }

  /**
   * @param type the branding type
   * @return the tail end of a location based on the branding type (could be empty)
   */
  private String getBrandingStub(String type)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(BRANDING_STUB);
    
    // A null or empty type leaves "/branding"; type "themes" gives "/branding/themes".
    if (StringUtil.notEmpty(type)) {
      sb.append("/");
      sb.append(type);
    }
    
    return sb.toString();
  }
}
