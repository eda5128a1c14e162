package blackboard.cms.artifact;

import blackboard.cms.bridelin.impl.BlackboardFileMetaData;
import blackboard.platform.contentsystem.data.artifact.ArtifactFile;

/**
 * A reusable HTML artifact: its file name, the folder it lives in, its artifact type, its content,
 * and the storage entry id once it is saved. The optional settings (comments, versioning,
 * tracking) are applied on save only when set.
 */
public class BaseArtifact implements ArtifactFile
{
  private String _name;
  private String _path;
  private String _type;
  private String _content;
  private String _entryId;

  private Boolean _shareComments;
  private Boolean _enableVersioning;
  private Boolean _enableTracking;
  private BlackboardFileMetaData.LockFileOption _lockFile = BlackboardFileMetaData.LockFileOption.FALSE;
  private boolean _overwriteIfSameName = false;

  public BaseArtifact()
  {
  }

  /**
   * @param entryId null or empty for an artifact not saved yet
   */
  public BaseArtifact(String name, String path, String type, String content, String entryId)
  {
    _name = name;
    _path = path;
    _type = type;
    _content = content;
    _entryId = entryId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * The folder the artifact file is (to be) saved in.
   */
  public String getPath()
  {
    return _path;
  }

  public void setPath(String path)
  {
    _path = path;
  }

  /**
   * The artifact type's name.
   */
  public String getType()
  {
    return _type;
  }

  public void setType(String type)
  {
    _type = type;
  }

  public String getContent()
  {
    return _content;
  }

  public void setContent(String content)
  {
    _content = content;
  }

  public String getEntryId()
  {
    return _entryId;
  }

  public void setEntryId(String entryId)
  {
    _entryId = entryId;
  }

  /**
   * Null when not set.
   */
  public Boolean getShareComments()
  {
    return _shareComments;
  }

  public void setShareComments(Boolean shareComments)
  {
    _shareComments = shareComments;
  }

  /**
   * "true" or "false"; null when not set.
   */
  public String getShareCommentsAsString()
  {
    return _shareComments == null ? null : _shareComments.toString();
  }

  /**
   * Null when not set.
   */
  public Boolean getEnableVersioning()
  {
    return _enableVersioning;
  }

  public void setEnableVersioning(Boolean enableVersioning)
  {
    _enableVersioning = enableVersioning;
  }

  /**
   * Null when not set.
   */
  public Boolean getEnableTracking()
  {
    return _enableTracking;
  }

  public void setEnableTracking(Boolean enableTracking)
  {
    _enableTracking = enableTracking;
  }

  /**
   * Never null; FALSE unless set.
   */
  public BlackboardFileMetaData.LockFileOption getLockFile()
  {
    return _lockFile;
  }

  public void setLockFile(BlackboardFileMetaData.LockFileOption lockFile)
  {
    _lockFile = lockFile == null ? BlackboardFileMetaData.LockFileOption.FALSE : lockFile;
  }

  /**
   * Whether saving a new artifact may replace a file of the same name.
   */
  public boolean isOverwriteIfSameName()
  {
    return _overwriteIfSameName;
  }

  public void setOverwriteIfSameName(boolean overwriteIfSameName)
  {
    _overwriteIfSameName = overwriteIfSameName;
  }
}
