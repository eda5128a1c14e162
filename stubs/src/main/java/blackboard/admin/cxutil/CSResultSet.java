// Stand-in for the host platform's copy result set: the outcome of each content-system resource an item links, by status.
package blackboard.admin.cxutil;

import java.util.EnumMap;
import java.util.LinkedHashMap;

import java.util.Map;

import blackboard.persist.Id;

public class CSResultSet
{
  private final Id _courseId;
  private final Id _parentId;
  private final String _title;
  private final String _componentKey;
  private final Map<CSResource.CSStatus, Map<String, CSResource>> _resultMap = new EnumMap<CSResource.CSStatus, Map<String, CSResource>>(CSResource.CSStatus.class);
  private boolean _diskQuotaErrorThrown;

  public CSResultSet(Id courseId, Id parentId, String title, String componentKey)
  {
    _courseId = courseId;
    _parentId = parentId;
    _title = title;
    _componentKey = componentKey;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getParentId()
  {
    return _parentId;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getComponentKey()
  {
    return _componentKey;
  }

  /** Records one file under its status; a later record of the same id under that status replaces the earlier one. */
  public void addCSResource(String id, String name, CSResource.CSStatus status)
  {
    Map<String, CSResource> byId = _resultMap.get(status);
    if (byId == null)
    {
      byId = new LinkedHashMap<String, CSResource>();
      _resultMap.put(status, byId);
    }
    byId.put(id, new CSResource(id, name, status));
  }

  public Map<CSResource.CSStatus, Map<String, CSResource>> getResultMap()
  {
    return _resultMap;
  }

  public boolean hasLinkStatusData()
  {
    return !_resultMap.isEmpty();
  }

  public void setDiskQuotaErrorThrown()
  {
    _diskQuotaErrorThrown = true;
  }

  public boolean wasDiskQuotaErrorThrown()
  {
    return _diskQuotaErrorThrown;
  }
}
