package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.artifact.ArtifactManagerFactory;
import blackboard.cms.util.BbPrincipalUtil;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.XythosId;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.service.AlignmentManagerWrapper;
import blackboard.platform.contentsystem.service.ContentAlignmentServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.text.content.ContentUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.webui.BbWebuiUtil;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public abstract class ContentSystemResource implements Resource
{
  /** the chosen method of the UI framework for viewing the resource */
  private static final String ACTION_FRAMESET = "frameset";

  /** the chosen submethod of the UI framework for viewing the resource */
  private static final String SUBACTION_VIEW = "view";

  private Boolean _hasLinks = null;

  private Resource _parent;

  private String _permanentId;

  private String _creator;

  private String _location;

  private String _viewUrl;

  private String _iconUrl;

  protected String _permanentUrl;

  private String _resourceMimeType;

  private String _description;

  private Calendar _dateModified;

  protected Calendar _dateCreated;

  protected long _fileSize;

  private boolean _dataLoaded = false;

  protected ArtifactType _artifactType;

  /**
   * Calls an overridable method from the constructor. Subclass overrides run before the subclass's
   * field initializers, which then overwrite anything those overrides assigned to subclass fields.
   */
  public ContentSystemResource(FileSystemEntry val)
  {
    initDataAttributes(val);
  }

  /**
   * Initializes the data attributes of a resource object.
   *
   * @param val FileSystemEntry object
   */
  protected void initDataAttributes(FileSystemEntry val)
  {
    // A null entry leaves every field unset and _dataLoaded false, so isValidEntry() returns
    // false.
    if(val == null)
    {
      return;
    }

    _permanentId = val.getEntryID();

    // Must precede the mime type step, which reads getIsArtifact().
    _artifactType = ArtifactManagerFactory.getInstance().getArtifactType(val);

    try
    {
      // On failure _creator stays null. getCreator then returns "" and getCreatorId returns null.
      _creator = val.getCreatedByPrincipalID();
    }
    catch(BridelinException e)
    {
      String msg = String.format("Could not load creator for [%s]", val.getName());
      LogServiceFactory.getInstance().logDebug(msg);
    }

    _dateModified = Calendar.getInstance();
    _dateModified.setTimeInMillis(val.getLastUpdateTimestamp().getTime());
    
    _location = val.getName();

    // Set before the URL and mime type steps, so the entry counts as valid even if those fail.
    _dataLoaded = true;

    try
    {
      // A file's view URL needs the current request from the context. If this fails, _viewUrl
      // stays null and getViewURL() throws MalformedURLException.
      _viewUrl = getViewURL(val);
    }
    catch(Exception e)
    {
      String msg = String.format("Failure generating view URL [%s]", _location);
      LogServiceFactory.getInstance().logError(msg, e);
    }

    try
    {
      _resourceMimeType = BbWebuiUtil.getMimeType(val, getIsArtifact());
    }
    catch(Exception e)
    {
      String msg = String.format("Failure determining resource mimetype [%s]", _location);
      LogServiceFactory.getInstance().logError(msg, e);
    }

    // Uses the mime type from the step above, which is null if that step failed.
    _iconUrl = BbWebuiUtil.getImageURL(val, _resourceMimeType);

    // ContentSystemFile replaces this with a versioned URL when the version is known.
    _permanentUrl = BbWebuiUtil.getWebdavBridelinIdURL(val);
  }
  
  boolean getIsArtifact()
  {
    return _artifactType != null;
  }

  /** @return permanent id of the resource */
  public String getPermanentId()
  {
    return _permanentId;
  } 

  /** {@inheritDoc} */
  public String getCreator()
  {
    try
    {
      return BbPrincipalUtil.getPrincipalDisplayName(_creator, BbLocale.Name.SHORT);
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Could not generate principal information", exc);
      return "";
    }
  }


  /**
   * @return Id of the Blackboard user with role of create permissions on the resource
   * store in ContentSystemResource
   */
  public Id getCreatorId()
  {
    try
    {
      return BbPrincipalUtil.getBbUserId(_creator);
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Could not generate principal information", exc);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   *
   * @return calendar object
   */
  public Calendar getModifiedDate()
  {
    return _dateModified;
  }

  /** {@inheritDoc} */
   public Calendar getCreatedDate()
  {
    return _dateCreated;
  }

  /** @param fse bridelin object for the resource
   * @return The direct link to view the resource
   */
  private String getViewURL(FileSystemEntry fse)
  {
    if(fse instanceof FileSystemFile)
    {
      HttpServletRequest req = ContextManagerFactory.getInstance().getContext().getRequest();

      return UrlUtil.calculateFullUrl(req, BbWebuiUtil.getWebdavBridelinIdURL(fse));
    }
    else
    {
      return BbWebuiUtil.getBbWebuiPath(_location, ACTION_FRAMESET, SUBACTION_VIEW, fse.getAccessingUser());
    }
  }

  /**
   * Generates the URL to view the file corresponding to the datatype.
   * @return string denoting the path to view the file.
   * @throws MalformedURLException URL does not exist.
   */
  public String getViewURL() throws MalformedURLException
  { 
    if (StringUtil.isEmpty(_viewUrl))
    {
      String msg = String.format("Could not retrieve view URL for [%s]", _location);
      throw new MalformedURLException(msg);
    }

    return _viewUrl;
  }


  /**
   * Returns the size of the file in bytes. Note: some overriding methods might
   * seek to lazy load the file size.
   *
   * @return Long
   */
  public long getFileSize()
  {
    return _fileSize;
  }

  /**
   * Obtains the url of the icon preview for the associated mime type.
   *
   * @return String denoting path to icon corresponding to mimetype.
   */
  public String getIconURL()
  {
    return _iconUrl;
  }

  /**
   * Gets the permanent url of the resource across versions.
   *
   * @return String denoting permanent url.
   */
  public String getPermanentURL()
  {
    return _permanentUrl;
  }

  /**
   * The basename of the resource (no path)
   * @return The basename of the resource
   */
  public String getBaseName()
  {
    return FileSystemUtil.getBaseName(_location);
  }

  /**
   * The full path of the parent of the resource
   * @return The full path of the parent of the resource
   */
  public String getParentPath()
  {
    return FileSystemUtil.getParentFullName(_location);
  }

  /** {@inheritDoc} */
  public Id getParentId()
  {
    Id parentId = null;
    initParentResource();
    if (_parent != null)
    {
      try
      {
        parentId = _parent.getId();
      }
      catch(PersistenceException e)
      {
        //consider logging here
      }
    }
    return parentId;
  }

  /** {@inheritDoc} */
  public String getParentPermanentId()
  {    
    String parentPermanentId = null;
    initParentResource();
    if (_parent != null)
    {
      parentPermanentId = _parent.getPermanentId();
    }
    return parentPermanentId;
  }

  /**
   * Location attribute of the resource.
   *
   * @return Bridelin location of the resource
   */
  public String getLocation()
  {
    return _location;
  }

  /**
   * Determines if the object is valid.
   *
   * @return boolean denoting if object is valid.
   */
  public boolean isValidEntry()
  {
    return _dataLoaded;
  }

  /**
   * Obtain internal id.
   * @return Generated id from permanentId.
   */
  public Id getId()
  {
    // Goes through getPermanentId(), which subclasses may override. getAlignments instead looks
    // the entry up by _permanentId directly.
    return new XythosId(Resource.DATA_TYPE, ResourceUtil.getResourceIdFromPermanentId(getPermanentId()));
  }

  /** {@inheritDoc} */
  public List<String> getAlignments() throws PersistenceException
  {
    List<String> alignments = null;
    // Acquired before the try; released in finally on every path after that.
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      AlignmentManagerWrapper mgr = ContentAlignmentServiceFactory.getInstance().getAlignmentManagerWrapper();
      alignments = mgr.loadAlignments(getId());
      // Compares stored alignments with the entry's alignment property. Any mismatch queues a
      // cleanup task, and the stored list is returned either way.
      boolean isPropertiesMatch = false;
      FileSystemEntry fse = BridelinFileSystemUtil.findFileSystemEntryByRequest(_permanentId, ctx);
      ShortStringArrayProperty prop =
              (ShortStringArrayProperty)fse.getProperty(AlignmentHelper.findOrCreateAlignPropertyDef(ctx), false, ctx);
      if (prop != null)
      {
        List<String> propValues = Arrays.asList(prop.getStringValues());
        if (null == alignments && null == propValues)
        {
          isPropertiesMatch = true;
        }
        else if (null != alignments && null != propValues)
        {
          isPropertiesMatch = CollectionUtils.isEqualCollection(alignments, propValues);
        }
        else
        {
          isPropertiesMatch = false;
        }
      }
      else
      {
        // With no property, only a null or empty stored list counts as a match.
        if (null == alignments || alignments.isEmpty())
        {
          isPropertiesMatch = true;
        }
      }
      if (!isPropertiesMatch)
      {
        QueueTask task = AlignmentCleanupQueuedOperation.createTask(this, alignments);
        QueuedTaskManagerFactory.getInstance().addTask(task);
      }
    }
    catch (Exception e)
    {
      throw new PersistenceException("getAlignments failed.", e);
    }
    finally
    {
      BridelinContextUtil.releaseContext(ctx);
    }
    return alignments;
  }

  /**
   * Get the file type description for the resource
   */
  public String getFileTypeDescription()
  {
    // An empty result is recomputed on every call.
    if (StringUtil.isEmpty(_description))
    {
      _description = ContentUtil.getFileTypeDescription(_location, _resourceMimeType, false);
    }
    return _description;
  }

  /**
   * indicates whether the resource is associated with at least one link
   * @return true if the resource is associated with at least one link
   */
  public boolean hasLinks()
  {
    // The first answer, true or false, is kept for the object's lifetime.
    if (_hasLinks == null)
    {
      _hasLinks = new CSResourceLinkDAO().existsByResourceId(ResourceUtil.getResourceIdFromPermanentId(getPermanentId()));     
    }

    return _hasLinks;
  }

  private void initParentResource()
  {
    // A failed load leaves _parent null, so the load is tried again on the next call. The parent
    // getters then return null.
    if (_parent == null && StringUtil.notEmpty(_location))
    {
      String parentPath = FileSystemUtil.getParentFullName(_location);
      try
      {
        _parent = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadResource(parentPath);
      }
      catch(PersistenceException e)
      {
        //consider logging here
      }
    }
  }

}
