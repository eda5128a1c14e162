package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;

import java.util.List;
import java.util.Map;

/**
 * Stores the metadata picked for an object and how it is shown.
 */
public interface MetadataPickerManager
{
  /**
   * Null when nothing was picked for the object in that area.
   */
  MetadataPickerUserPreference getUserPreference(Id entityId, ContentArea contentArea);

  /**
   * The picked attributes with the values stored when they were picked, in picking order.
   */
  List<MetadataPickerAttributeValues> getStaticAttrAndValues(Id entityId, ContentArea contentArea);

  /**
   * The picked attributes by field, in picking order, for showing the file's current values.
   */
  List<MetadataPickerAttributeValues> getAttrAndValues(Id entityId, ContentArea contentArea);

  /**
   * Replaces what is stored for the object with the given field id to value map (keys are field
   * id strings) and display settings.
   */
  void saveMetadataAndUserPreferences(Map<String, String> fieldIdsAndValues, Id entityId, boolean inSynch,
                                      String displayFormat, ContentArea contentArea) throws PersistenceException;

  /**
   * Stores an imported preference and its attributes for a new object.
   */
  void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref, List<IMetadataPickerAttributeValues> values,
                                      Id parentId) throws PersistenceException;

  /**
   * Field id to value, in order, from the picker's form string.
   */
  Map<String, String> parseAndStrip(String metadataString);
}
