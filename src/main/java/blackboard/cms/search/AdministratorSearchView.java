/*
 * Builds one display row for an administrator search result from a storage-server file system
 * entry. The entry constructor copies total size, update time and full path, then initialize
 * derives the document type, base name, printable size, localized action label, entry id,
 * principal ids, display names and the link flag. Other fields are filled through setters; setSize
 * also refreshes the printable size. getContentHref and getReportUrl build links from the stored
 * path or id and branch on the document type, so that type must be set before either is called.
 */
package blackboard.cms.search;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.platform.contentsystem.data.ContentSystemFile;
import blackboard.cms.platform.contentsystem.data.ContentSystemFolder;
import blackboard.cms.util.BbPrincipalUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdministratorSearchView implements IBridelinSearchItem
{
  public enum DocumentType
  {
    DIRECTORY,
    FILE;

    public static String[] getDbValues()
    {
      // Returns a copy so a caller that edits the array cannot change the shared static values.
      return DB_VALUES.clone();
    }

    private static final String[] DB_VALUES = new String[] { "D", "F" };
  }

  public enum Type
  {
    COURSES,
    ORGANIZATIONS,
    INSTITUTION,
    USERS,
    LIBRARY;

    /**
     * Built once when the enum class loads, with one BridelinData database name per constant in
     * declaration order.
     */
    private static final String[] DB_VALUES = new String[] { BridelinData.Courses.getDatabaseName(),
                                                             BridelinData.Orgs.getDatabaseName(),
                                                             BridelinData.Inst.getDatabaseName(),
                                                             BridelinData.Users.getDatabaseName(),
                                                             BridelinData.Library.getDatabaseName() };

    public static String[] getDbValues()
    {
      return DB_VALUES.clone();
    }

  }

  /**
   * Used for mapping file system entry types to the search returnable detail
   * view
   * 
   */
  public AdministratorSearchView()
  {
    //empty
  }

  /**
   * A null entry or any failure while reading size, time or path is wrapped in
   * NestedRuntimeException. A null entry cannot reach initialize, because dereferencing it at the
   * first step throws inside this try.
   */
  public AdministratorSearchView(FileSystemEntry fse)
  {
    try
    {
      // Total size is stored here, while initialize builds the printable size from getEntrySize,
      // so the two can come from different measures.
      _size = fse.getTotalSize();
      _modified = GregorianCalendar.getInstance();
      _modified.setTime(fse.getLastUpdateTimestamp());
      _location = fse.getName();
    } catch (Exception exc)
    {
      throw new NestedRuntimeException("instantiation failure", exc);
    }
    initialize(fse);
  }

  /**
   * Stays false after the no-argument constructor; it turns true only when initialize runs to its
   * end.
   */
  public boolean isInitialized()
  {
    return _isInitialized;
  }

  public void setModified(Calendar modified)
  {
    _modified = modified;
  }

  public Calendar getModified()
  {
    return _modified;
  }

  /**
   * Initialize read-only fields
   */
  private void initialize(FileSystemEntry val)
  {
    // Leaves every derived field unset and the object uninitialized.
    if(val == null)
    {
      return;
    }
    if(val instanceof FileSystemFile)
    {
      _documentType = DocumentType.FILE;
    }
    else
    {
      _documentType = DocumentType.DIRECTORY;
    }

    // presentation oriented fields
    _name = FileSystemUtil.getBaseName(val.getName());
    _printableBytes = BridelinUtil.getPrintableNumberBytes(val.getEntrySize());

    // This tests for a directory while the document type above tests for a file, so an entry that
    // is neither gets type DIRECTORY with the open-file label.
    if(val instanceof FileSystemDirectory)
    {
      _content = LocalizationUtil.getBundleString("cs_admin", "admin.orphan.viewcontent.label"); //"View content";
    }
    else
    {
      _content = LocalizationUtil.getBundleString("cs_admin", "admin.orphan.openfile.label"); //"Open file";
    }

    _locationId = val.getEntryID();

    try
    {
      // If one getter throws, the later principal ids stay null; the failure is only logged at
      // debug level.
      _creatorPrincipal = val.getCreatedByPrincipalID();
      _ownerPrincipal = val.getEntryOwnerPrincipalID();
      _modifiedByPrincipal = val.getLastUpdatedByPrincipalID();

    } catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("principals could not be resolved", exc);
    }

    try
    {
      // These fields are still null when called from the constructor, so all three display names
      // are looked up.
      if(null == _lastModifiedBy)
      {
        _lastModifiedBy = BbPrincipalUtil.getPrincipalDisplayName(val.getLastUpdatedByPrincipalID());
      }
      if(null == _creator)
      {
        _creator = BbPrincipalUtil.getPrincipalDisplayName(val.getCreatedByPrincipalID());
      }
      if(null == _owner)
      {
        _owner = BbPrincipalUtil.getPrincipalDisplayName(val.getEntryOwnerPrincipalID());
      }
      // Overwrites the timestamp the constructor already set from the same entry.
      _modified = GregorianCalendar.getInstance();
      _modified.setTime(val.getLastUpdateTimestamp());

      ResourceLinkManager resManager = ContentSystemServiceExFactory.getInstance().getResourceLinkManager();
      Resource resource;
      if(val instanceof FileSystemFile)
      {
        resource = new ContentSystemFile(val);
      }
      else
      {
        resource = new ContentSystemFolder(val);
      }
      // A file is linked only if its own permanent id is linked; a folder counts as linked if any
      // resource inside it is. Any exception in this block skips the remaining steps and leaves
      // _isLinked false.
      if(Resource.Type.FILE == resource.getType())
      {
        setLinked(resManager.isLinked(resource.getPermanentId()));
      }
      else
      {
        setLinked(resManager.containsLinkedResources(resource));
      }

    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().getDefaultLog().logDebug("", e);
    }
    // Set even when principal, name or link lookups failed, so it only signals that a non-null
    // entry was processed.
    _isInitialized = true;
  }

  /**
   * Provide a location compatible with XML and rendering web articles
   */
  public String getContentHref()
  {
    String result;
    if(getIsFile())
    {
      result = BridelinData.getWebdavPrefix() + _location;
    }
    else
    {
      result = "javascript:validateViewContents('" + escapeJsString(_location) + "');";
    }
    return result;
  }

  /**
   * Null becomes an empty string. Only ASCII letters, digits and / . - _ pass through, so quotes,
   * backslashes and line breaks cannot end the single-quoted JavaScript literal.
   */
  private static String escapeJsString(String val)
  {
    if(val == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(val.length());
    for (int i = 0; i < val.length(); i++)
    {
      char c = val.charAt(i);
      if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '-'
         || c == '_')
      {
        sb.append(c);
      }
      else
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  public boolean getIsFile()
  {
    return _documentType == DocumentType.FILE;
  }

  /**
   * @param val
   *          the location to set
   */
  public void setLocation(String val)
  {
    _location = val;
  }

  /**
   * @return the location
   */
  @Override
  public String getLocation()
  {
    return _location;
  }

  /**
   * @return the locationId
   */
  public String getLocationId()
  {
    return _locationId;
  }

  /**
   * @param locationId
   *          the locationId to set
   */
  public void setLocationId(String locationId)
  {
    this._locationId = locationId;
  }

  /**
   * @param val
   *          the name to set
   */
  public void setName(String val)
  {
    _name = val;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @param val
   *          the printableBytes to set
   */
  public void setPrintableBytes(String val)
  {
    _printableBytes = val;
  }

  /**
   * @return the printableBytes
   */
  public String getPrintableBytes()
  {
    return _printableBytes;
  }

  /**
   * @param val
   *          the modifyUrl to set
   */
  public void setModifyUrl(String val)
  {
    _modifyUrl = val;
  }

  /**
   * @return the modifyUrl
   */
  public String getModifyUrl()
  {
    return _modifyUrl;
  }

  /**
   * @param val
   *          the contentLink to set
   */
  public void setContent(String val)
  {
    _content = val;
  }

  /**
   * @return the contentLink
   */
  public String getContent()
  {
    return _content;
  }

  /**
   * @param val
   *          the size to set
   */
  public void setSize(Long val)
  {
    // Keeps the printable size in step with the numeric size; setPrintableBytes alone does not
    // change _size.
    _size = val;
    _printableBytes = BridelinUtil.getPrintableNumberBytes(_size);
  }

  /**
   * @return the size
   */
  public Long getSize()
  {
    return _size;
  }

  /**
   * @param val
   *          the owner to set
   */
  public void setOwner(String val)
  {
    _owner = val;
  }

  /**
   * @return the owner
   */
  public String getOwner()
  {
    return _owner;
  }

  /**
   * @return the updater
   */
  public String getUpdater()
  {
    return _lastModifiedBy;
  }

  /**
   * @param val
   *          the updater to set
   */
  public void setUpdater(String val)
  {
    _lastModifiedBy = val;
  }

  /**
   * @return the owner role id
   */
  public Long getOwnerRole()
  {
    return _roleId;
  }

  /**
   * Sets the role display label
   * 
   * @param str
   */
  public void setOwnerRoleLabel(String str)
  {
    _ownerRole = str;
  }

  /**
   * @return the ownerRole
   */
  public String getOwnerRoleLabel()
  {
    // An explicit label set through setOwnerRoleLabel wins. Otherwise the role name is loaded by
    // id on every call, with no caching. A load failure is logged and gives an empty string, and
    // with no id the stored label, possibly null, is returned.
    if(!StringUtil.notEmpty(_ownerRole) && _roleId != null)
    {
      try
      {
        return PortalRoleDbLoader.Default.getInstance().loadById(Id.generateId(PortalRole.DATA_TYPE, _roleId.longValue())).getRoleName();
      } catch (Exception exc)
      {
        LogServiceFactory.getInstance().logWarning("Role display failure", exc);
      }
      return ""; // fall through
    }
    return _ownerRole;
  }

  /**
   * @param roleId
   *          the owner role id to set
   */
  public void setOwnerRole(Long roleId)
  {
    _roleId = roleId;
  }

  /**
   * @param val
   *          the creator to set
   */
  public void setCreator(String val)
  {
    _creator = val;
  }

  /**
   * @return the creator
   */
  public String getCreator()
  {
    return _creator;
  }

  /**
   * @return the creator principal
   */
  public String getCreatorPrincipal()
  {
    return _creatorPrincipal;
  }

  /**
   * @return the last modified by principal
   */
  public String getLastModifiedByPrincipal()
  {
    return _modifiedByPrincipal;
  }

  /**
   * @return the owner principal
   */
  public String getOwnerPrincipal()
  {
    return _ownerPrincipal;
  }

  /**
   * @param val
   *          the view type to set
   */
  public void setType(Type val)
  {
    _viewType = val;
  }

  /**
   * @return the view type
   */
  public Type getType()
  {
    return _viewType;
  }

  /**
   * @return the documentType
   */
  public DocumentType getDocumentType()
  {
    return _documentType;
  }

  /**
   * @param documentType
   *          the documentType to set
   */
  public void setDocumentType(DocumentType documentType)
  {
    this._documentType = documentType;
  }

  /**
   * @param isLinked
   *          the isLinked to set
   */
  public void setLinked(boolean isLinked)
  {
    _isLinked = isLinked;
  }

  /**
   * @return if this file is linked
   */
  public boolean isLinked()
  {
    return _isLinked;
  }

  /**
   * Set only through setType; nothing in the entry constructor fills it.
   */
  private Type _viewType;

  private Long _size;

  /**
   * Numeric portal role id that getOwnerRoleLabel turns into a role name.
   */
  private Long _roleId;

  private Calendar _modified;

  private DocumentType _documentType;

  /**
   * Full path from the entry's getName; _name holds only its base name.
   */
  private String _location;
  private String _owner;
  private String _creator;
  private String _lastModifiedBy;
  private String _ownerRole;
  private String _content;
  private String _modifyUrl;
  private String _name;
  private String _printableBytes;
  /**
   * Storage-server entry id; getReportUrl puts it in the report request.
   */
  private String _locationId;
  private String _creatorPrincipal;
  private String _ownerPrincipal;
  private String _modifiedByPrincipal;

  /**
   * Becomes true only at the end of initialize.
   */
  private boolean _isInitialized = false;

  private boolean _isLinked = false;

  /**
   * Example: id "123" for a directory gives
   * "/webapps/cmsadmin/execute/reports?action=generate&bridelin_id=123&type=folder". The id is
   * appended as is, so a null id appears as the text null. A null document type also gives
   * type=folder.
   */
  public String getReportUrl() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("/webapps/cmsadmin/execute/reports").append("?action=generate").append("&bridelin_id=").append(_locationId).append("&type=");
    if(getIsFile())
    {
      sb.append("file");
    }
    else
    {
      sb.append("folder");
    }
    return sb.toString();
  }

}
