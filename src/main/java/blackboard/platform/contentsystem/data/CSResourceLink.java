package blackboard.platform.contentsystem.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A link from a course object (its parent, e.g. a content item) to a content system resource.
 * The resource is named by its permanent id ("45_1") and, for a link to one version, by that
 * version; version 0 stands for the resource as it is (its latest version).
 */
public class CSResourceLink
{
  public static final DataType DATA_TYPE = new DataType(CSResourceLink.class);

  /** Where the linked file is kept. */
  public enum StorageType
  {
    /** A file of the content system that the course object links to. */
    PUBLIC,
    /** A private copy kept for the course object under the internal folder. */
    PRIVATE
  }

  private Id _id = Id.UNSET_ID;

  private Id _courseId;

  private Id _parentId;

  private String _resourceId;

  private int _resourceVersion = 0;

  private StorageType _storageType = StorageType.PUBLIC;

  public CSResourceLink()
  {
  }

  public CSResourceLink(Id courseId, Id parentId, String resourceId)
  {
    _courseId = courseId;
    _parentId = parentId;
    _resourceId = resourceId;
  }

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  public String getResourceId()
  {
    return _resourceId;
  }

  public void setResourceId(String resourceId)
  {
    _resourceId = resourceId;
  }

  /** @return the linked version, 0 for the resource as it is */
  public int getResourceVersion()
  {
    return _resourceVersion;
  }

  /** A version of 0 or below means the resource as it is. */
  public void setResourceVersion(int resourceVersion)
  {
    _resourceVersion = resourceVersion > 0 ? resourceVersion : 0;
  }

  public StorageType getStorageType()
  {
    return _storageType;
  }

  public void setStorageType(StorageType storageType)
  {
    _storageType = storageType == null ? StorageType.PUBLIC : storageType;
  }

  @Override
  public String toString()
  {
    return "CSResourceLink[" + _id + ", course " + _courseId + ", parent " + _parentId + ", " + _resourceId
           + (_resourceVersion > 0 ? "-" + _resourceVersion : "") + ", " + _storageType + "]";
  }
}
