/*
 * Loads and deletes the picked-attribute records of one object in one content area. loadByEntity
 * filters on the entityId and contentArea properties and then sorts the result by position in
 * memory. deleteByEntity reuses that load and deletes each record by its id.
 */
package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * DAO for the attributes picked for an object.
 */
public class MetadataPickerAttributeValuesDAO extends SimpleDAO<MetadataPickerAttributeValues>
{
  public MetadataPickerAttributeValuesDAO()
  {
    super(MetadataPickerAttributeValues.class, "MetadataPickerAttributeValues");
  }

  /**
   * In picking order.
   */
  public List<MetadataPickerAttributeValues> loadByEntity(Id entityId, ContentArea contentArea)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "o");
    q.getCriteria().add(q.getCriteria().equal("entityId", entityId));
    q.getCriteria().add(q.getCriteria().equal("contentArea", contentArea));
    q.setSingleObject(true);
    // The result is copied into a new list so the sort leaves the list returned by the support
    // layer untouched.
    List<MetadataPickerAttributeValues> values = new ArrayList<MetadataPickerAttributeValues>(this.getDAOSupport().loadList(q));
    Collections.sort(values, new Comparator<MetadataPickerAttributeValues>()
    {
      public int compare(MetadataPickerAttributeValues a, MetadataPickerAttributeValues b)
      {
        // Integer.compare gives ascending order without the overflow a subtraction could hit; the
        // sort is stable, so equal positions keep their load order.
        return Integer.compare(a.getPosition(), b.getPosition());
      }
    });
    return values;
  }

  public void deleteByEntity(Id entityId, ContentArea contentArea)
  {
    // Deletes the records one at a time; nothing happens when the object has none.
    for (MetadataPickerAttributeValues value : loadByEntity(entityId, contentArea))
    {
      deleteById(value.getId());
    }
  }
}
