package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.CSResourceLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which resource links to load: each criterion that is set narrows the result.
 */
public class ResourceLinkSearch
{
  /** Columns the result can be ordered by. */
  public enum OrderByField
  {
    CourseId, ParentId, ResourceId, ResourceVersion
  }

  /** One ordering of the result. */
  public static class OrderBy
  {
    private final OrderByField _field;

    private final boolean _ascending;

    public OrderBy(OrderByField field, boolean ascending)
    {
      _field = field;
      _ascending = ascending;
    }

    public OrderByField getField()
    {
      return _field;
    }

    public boolean isAscending()
    {
      return _ascending;
    }
  }

  private Id _courseId;

  private Id _parentId;

  private String _resourceId;

  private Integer _resourceVersion;

  private boolean _courseIdNotNull;

  private CSResourceLink.StorageType _storageType;

  private final List<OrderBy> _orderBy = new ArrayList<OrderBy>();

  /**
   * Links to a resource.
   *
   * @param resourceId permanent id of the resource, null for any
   * @param resourceVersion linked version, null for any
   */
  public ResourceLinkSearch(String resourceId, Integer resourceVersion)
  {
    this(null, resourceId, resourceVersion);
  }

  /**
   * Links of a course to a resource.
   *
   * @param courseId the course, null for any
   * @param resourceId permanent id of the resource, null for any
   * @param resourceVersion linked version, null for any
   */
  public ResourceLinkSearch(Id courseId, String resourceId, Integer resourceVersion)
  {
    _courseId = courseId;
    _resourceId = resourceId;
    _resourceVersion = resourceVersion;
  }

  public Id getCourseId()
  {
    return _courseId;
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

  public Integer getResourceVersion()
  {
    return _resourceVersion;
  }

  /** @param courseIdNotNull true to leave out links that belong to no course */
  public void setCourseIdNotNull(boolean courseIdNotNull)
  {
    _courseIdNotNull = courseIdNotNull;
  }

  public boolean getCourseIdNotNull()
  {
    return _courseIdNotNull;
  }

  public CSResourceLink.StorageType getStorageType()
  {
    return _storageType;
  }

  /** @param storageType links of this storage type only, null for any */
  public void setStorageType(CSResourceLink.StorageType storageType)
  {
    _storageType = storageType;
  }

  public void addOrderBy(OrderBy orderBy)
  {
    _orderBy.add(orderBy);
  }

  public List<OrderBy> getOrderBy()
  {
    return Collections.unmodifiableList(_orderBy);
  }
}
