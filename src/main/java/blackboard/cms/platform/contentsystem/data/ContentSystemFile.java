/*
 * Wraps a storage-server file entry as a content-system file resource, adding revision data on top
 * of what the superclass reads. The constructor records the entry's MIME type and, for
 * revisionable files, the version it targets and the latest version. It copies the creation date
 * and size only where they describe this version; otherwise getCreatedDate and getFileSize look
 * them up later through BridelinContextExecutor. getPermanentId, getPermanentVersionedId and
 * getPermanentURL all branch on the version fields, so those fields must be set before the URL is
 * computed.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.webui.BbWebuiUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentSystemFile extends ContentSystemResource implements ResourceFile
{
  /**
   * Stays -1 for non-revisionable files or when the version lookup fails; -1 means "no version"
   * everywhere below.
   */
  private int _version = -1;
  /**
   * 0 means not yet counted; getVersionCount fills it lazily.
   */
  private int _versionCount = 0;
  private int _latestVersion = -1;
  private boolean _isFileVersionable;
  private String _mimeType = "";

  public ContentSystemFile(FileSystemEntry val)
  {
    super(val);

    // Superclass initialization has already run here; entries that are not FileSystemFile keep
    // only the superclass data.
    if(val instanceof FileSystemFile) {
      FileSystemFile f = (FileSystemFile)val;
      _isFileVersionable = f.isRevisionable();

      setMimeType(val);

      if (_isFileVersionable) {
        setVersion(f);
        setLatestVersion(f);
      }

      // An entry's creation timestamp belongs to version 1; for later versions _dateCreated stays
      // null so getCreatedDate loads that version's own timestamp.
      if(!_isFileVersionable || (_isFileVersionable && _version == 1)) {
        _dateCreated = Calendar.getInstance();
        _dateCreated.setTimeInMillis(val.getCreationTimestamp().getTime());
      }

      // Older versions leave _fileSize at 0, which makes getFileSize fetch the size of the
      // targeted version.
      if(!_isFileVersionable || _version == _latestVersion) {
        _fileSize = val.getEntrySize();
      }

      _permanentUrl = getPermanentURL(val);
    }
  }

  private void setMimeType(FileSystemEntry val)
  {
    try
    {
       // On failure the field keeps its default of "".
       _mimeType = val.getFileContentType();
    }
    catch(BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not get mimetype for " + val.getName(), e);
    }
  }

  private void setVersion(FileSystemFile val)
  {
    try
    {
      // On failure _version stays -1, so the file is then treated as unversioned in the id and URL
      // methods.
      _version = val.getFileVersion();
    }
    catch(BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not getFileVersion for " + val.getName(), e);
    }
  }

  private void setLatestVersion(FileSystemFile val)
  {
    try
    {
      _latestVersion = val.getLatestFileVersion();
    }
    catch(BridelinException e)
    {
      LogServiceFactory.getInstance().logError("Could not getLatestFileVersion for " + val.getName(), e);
    }
  }

  /**
   * Initializes the data attributes of a resource object.
   *
   * @param val FileSystemEntry object
   */
  @Override
  protected void initDataAttributes(FileSystemEntry val)
  {
    super.initDataAttributes(val);
  }

  @Override
  public String getPermanentId()
  {
    // Only non-latest versions get a suffix, e.g. id X at version 2 of 3 gives "X-2", while
    // version 3 gives plain "X".
    if (_version != -1 && _version != _latestVersion) {
      StringBuilder sb = new StringBuilder(super.getPermanentId());
      sb.append("-").append(_version);
      return sb.toString();
    }
    return super.getPermanentId();
  }

  /**
   * The unique id for a given version of a resource
   */
  public String getPermanentVersionedId() {
    // Unlike getPermanentId, this appends the version even for the latest one.
    if (_version == -1) {
      return super.getPermanentId();
    }
    StringBuilder sb = new StringBuilder(super.getPermanentId());
    sb.append("-").append(_version);
    return sb.toString();
  }

  /** {@inheritDoc} */
  public Type getType()
  {
    return Type.FILE;
  }

  /** {@inheritDoc} */
  public InputStream getContents()
  {
    File tmpFile;
    try
    {
      // The permanent id is passed as both arguments; checked failures come back unchecked as
      // NestedRuntimeException.
      tmpFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().writeToLocalTempDir(getPermanentId(), getPermanentId());
      return new DeleteFileOnCloseFileInputStream(tmpFile, true);
    }
    catch(IOException | UnsetContextException | FileSystemException e)
    {
      throw new NestedRuntimeException("Could not retrieve contents", e);
    }
  }

  /** {@inheritDoc} */
  public String getMimeType()
  {
    return _mimeType;
  }

  /** {@inheritDoc} */
  public Calendar getCreatedDate()
  {
    // Loaded once and cached; a missing entry or lookup error surfaces through the executor rather
    // than being caught here.
    if (_dateCreated == null)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(
        (Long)BridelinContextExecutor.execute(ctx ->
          ((FileSystemFile)BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx))
          .getFileVersionCreationTimestamp().getTime(), true));
        
      _dateCreated = cal;
    }

    return _dateCreated;
  }

  /**
   * Returns the size of the file in bytes
   * @return Long
   */
  public long getFileSize()
  {
    // 0 doubles as "not loaded", so a file whose size really is 0 repeats the lookup on every
    // call; a failure stores -1, which stops further retries.
    if(_fileSize == 0)
    {
      try
      {
        _fileSize =
          (Long)BridelinContextExecutor.execute(ctx -> ((FileSystemFile)
            BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx)).
              getSizeOfFileVersion(), true);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Could not load file size for " + getPermanentId(), e);
        _fileSize = -1;
      }
    }

    return _fileSize;
  }

  /**
   * Returns the version of the file that this Object represents
   */
  public int getVersion() {
    return _version;
  }

  /**
   * Return a list of all versions of this file
   */
  public List<ResourceFile> getVersions() {
    List<ResourceFile> list = new ArrayList<ResourceFile>();
    Context ctx = null;

    try {
      // Non-revisionable files return an empty list.
      if (_isFileVersionable) {
        ctx = BridelinContextUtil.getContext();
        FileSystemFile fse = (FileSystemFile)BridelinFileSystemUtil.findFileSystemEntryByRequest(getPermanentId(), ctx);

        int[] versionIds = fse.getFileVersionIDs();
        for(int version: versionIds) {
          // The same entry object is retargeted for each version; this works because the
          // constructor copies every value it needs at construction time.
          fse.setFileVersionTarget(version);
          list.add(new ContentSystemFile(fse));
        }
      }
    } catch (Exception e) {
      String msg = String.format("Error loading version for [%s]", this.getPermanentId());
      LogServiceFactory.getInstance().logError(msg, e);
      throw new NestedRuntimeException(msg, e);
    } finally {
      BridelinContextUtil.releaseContext(ctx);
    }
    
    return list;
  }

  /**
   * Return the number of versions for the file
   */
  public int getVersionCount() {
    // Non-revisionable files always report 0.
    if (_isFileVersionable && _versionCount == 0) {
      _versionCount = (Integer)BridelinContextExecutor.execute(ctx -> ((FileSystemFile)BridelinFileSystemUtil
        .findFileSystemEntryByRequest(getPermanentId(), ctx))
        .getFileVersionIDs().length, true);
    }
    return _versionCount;
  }


  /**
   * return the permanent URL to the object.
   *
   * @return permanent URL for object.
   */
  private String getPermanentURL(FileSystemEntry fse)
  {
    // With no known version the URL computed during superclass initialization is reused.
    if (_version == -1) {
      return super.getPermanentURL();
    }
    return BbWebuiUtil.getWebdavVersionedBridelinIdURL(fse);
  }

  @Override
  public boolean getIsAsArtifact() {
    return getIsArtifact();
  }
}
