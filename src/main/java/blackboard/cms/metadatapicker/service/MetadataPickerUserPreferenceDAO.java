/*
 * Stores picker display preferences through SimpleDAO and finds them by object id and content
 * area. Both the single load and the delete are built on one criteria query: the load takes the
 * first match and the delete removes every match.
 */
package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;

import java.util.List;

/**
 * DAO for picker display preferences, one per object and area.
 */
public class MetadataPickerUserPreferenceDAO extends SimpleDAO<MetadataPickerUserPreference>
{
  public MetadataPickerUserPreferenceDAO()
  {
    super(MetadataPickerUserPreference.class, "MetadataPickerUserPreference");
  }

  /**
   * Null when none is stored.
   */
  public MetadataPickerUserPreference loadByEntity(Id entityId, ContentArea contentArea)
  {
    List<MetadataPickerUserPreference> prefs = loadListByEntity(entityId, contentArea);
    // If several rows match, the first in the returned list is used; nothing here fixes their
    // order.
    return prefs.isEmpty() ? null : prefs.get(0);
  }

  public void deleteByEntity(Id entityId, ContentArea contentArea)
  {
    // Each match is removed by its own id, so any duplicates left by earlier saves are cleared
    // too.
    for (MetadataPickerUserPreference pref : loadListByEntity(entityId, contentArea))
    {
      deleteById(pref.getId());
    }
  }

  private List<MetadataPickerUserPreference> loadListByEntity(Id entityId, ContentArea contentArea)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    // The query filters on both the object id and the area, so preferences for other areas of the
    // same object are untouched.
    q.getCriteria().add(q.getCriteria().equal("entityId", entityId));
    q.getCriteria().add(q.getCriteria().equal("contentArea", contentArea));
    q.setSingleObject(true);
    return this.getDAOSupport().loadList(q);
  }
}
