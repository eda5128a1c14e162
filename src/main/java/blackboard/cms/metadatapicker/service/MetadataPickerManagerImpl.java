/*
 * Reads and writes a picker's display preference and its picked attribute values through two DAOs,
 * both keyed by object id and content area. Each save method, once past its checks, deletes what
 * is stored for the target key, then persists a new preference and the values numbered from zero
 * in iteration order, so a save replaces rather than merges. The map-based save builds each value
 * from a form field id and loads the Field for its labels. The list-based save copies existing
 * objects onto another id. parseAndStrip turns an encoded string into the ordered map the first
 * save takes.
 */
package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.service.FieldDbLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picker data in two tables: one display preference per object and area, and the picked
 * attributes in picking order.
 */
public class MetadataPickerManagerImpl implements MetadataPickerManager
{
  /**
   * Both DAOs are static, so every manager instance shares them.
   */
  private static final MetadataPickerUserPreferenceDAO prefDAO = new MetadataPickerUserPreferenceDAO();
  private static final MetadataPickerAttributeValuesDAO valuesDAO = new MetadataPickerAttributeValuesDAO();

  public MetadataPickerUserPreference getUserPreference(Id entityId, ContentArea contentArea)
  {
    return prefDAO.loadByEntity(entityId, contentArea);
  }

  public List<MetadataPickerAttributeValues> getStaticAttrAndValues(Id entityId, ContentArea contentArea)
  {
    return valuesDAO.loadByEntity(entityId, contentArea);
  }

  /**
   * Runs the same query as getStaticAttrAndValues and returns the same result.
   */
  public List<MetadataPickerAttributeValues> getAttrAndValues(Id entityId, ContentArea contentArea)
  {
    return valuesDAO.loadByEntity(entityId, contentArea);
  }

  /**
   * Each field is loaded to store its label and attribute name with the value. The display format
   * is a FormatType name in any case.
   */
  public void saveMetadataAndUserPreferences(Map<String, String> fieldIdsAndValues, Id entityId, boolean inSynch,
                                             String displayFormat, ContentArea contentArea) throws PersistenceException
  {
    MetadataPickerUserPreference pref = new MetadataPickerUserPreference();
    pref.setEntityId(entityId);
    pref.setContentArea(contentArea);
    pref.setInSynch(inSynch);
    // This runs before any delete, so an unknown format name (IllegalArgumentException from
    // valueOf) or a null format aborts the save and leaves the stored data as it was; upper-casing
    // lets "tabular" match TABULAR.
    pref.setMetadataFormat(IMetadataPickerUserPreference.FormatType.valueOf(displayFormat.toUpperCase()));

    // The old preference and values for this object and area are removed before the new ones are
    // written, which is why a save replaces instead of adding duplicates.
    prefDAO.deleteByEntity(entityId, contentArea);
    valuesDAO.deleteByEntity(entityId, contentArea);
    prefDAO.persist(pref);

    // Positions follow the map's iteration order; with the LinkedHashMap from parseAndStrip,
    // "_12_1=Intro&_13_1=A" gives _12_1 position 0 and _13_1 position 1.
    int position = 0;
    if (fieldIdsAndValues != null)
    {
      for (Map.Entry<String, String> entry : fieldIdsAndValues.entrySet())
      {
        // The map key is the field's external id string. Each entry loads its Field separately,
        // which is one lookup per picked attribute.
        Id fieldId = Id.generateId(Field.DATA_TYPE, entry.getKey());
        Field field = FieldDbLoader.Default.getInstance().loadById(fieldId);

        MetadataPickerAttributeValues value = new MetadataPickerAttributeValues();
        value.setEntityId(entityId);
        value.setContentArea(contentArea);
        value.setFieldId(fieldId);
        value.setLabel(field.getLabel());
        value.setAttributeName(field.getPersistentLabel());
        value.setAttributeValue(entry.getValue());
        value.setPosition(position++);
        valuesDAO.persist(value);
      }
    }
  }

  /**
   * The preference and attributes are copied onto the new object, keeping their area, and replace
   * what it had.
   */
  public void saveMetadataAndUserPreferences(IMetadataPickerUserPreference pref, List<IMetadataPickerAttributeValues> values,
                                             Id parentId) throws PersistenceException
  {
    // A null preference makes the whole call a no-op: the values are ignored and the target's
    // stored data is kept.
    if (pref == null)
    {
      return;
    }
    // The casts require the concrete picker classes; any other implementation of the interfaces
    // throws ClassCastException here, before anything is deleted.
    MetadataPickerUserPreference source = (MetadataPickerUserPreference) pref;
    // The copy keeps the source's content area, so it replaces the target's data only in that same
    // area.
    ContentArea contentArea = source.getContentArea();

    MetadataPickerUserPreference copy = new MetadataPickerUserPreference();
    copy.setEntityId(parentId);
    copy.setContentArea(contentArea);
    copy.setInSynch(source.getInSynch());
    copy.setMetadataFormat(source.getMetadataFormat());

    prefDAO.deleteByEntity(parentId, contentArea);
    valuesDAO.deleteByEntity(parentId, contentArea);
    prefDAO.persist(copy);

    int position = 0;
    if (values != null)
    {
      for (IMetadataPickerAttributeValues value : values)
      {
        MetadataPickerAttributeValues sourceValue = (MetadataPickerAttributeValues) value;
        MetadataPickerAttributeValues valueCopy = new MetadataPickerAttributeValues();
        valueCopy.setEntityId(parentId);
        valueCopy.setContentArea(contentArea);
        valueCopy.setFieldId(sourceValue.getFieldId());
        valueCopy.setLabel(sourceValue.getLabel());
        valueCopy.setAttributeName(sourceValue.getAttributeName());
        valueCopy.setAttributeValue(sourceValue.getAttributeValue());
        // Positions are renumbered from zero in list order rather than copied, so the list's order
        // defines the new picking order.
        valueCopy.setPosition(position++);
        valuesDAO.persist(valueCopy);
      }
    }
  }

  /**
   * The string is "fieldId=value" pairs joined by "&amp;", both parts URL-encoded (UTF-8), e.g.
   * "_12_1=Intro&amp;_13_1=A%26B". Keys and values are stripped of surrounding white space; pairs
   * with an empty key are dropped; a pair without "=" has the value "". Null or empty gives an
   * empty map.
   */
  public Map<String, String> parseAndStrip(String metadataString)
  {
    // The LinkedHashMap keeps pairs in string order, which becomes their saved position. For a
    // duplicate key the later value wins but the key keeps its first position.
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (metadataString == null || metadataString.trim().length() == 0)
    {
      return result;
    }
    // The split happens on the raw "&" before decoding, so an encoded "%26" inside a value
    // survives; "A%26B" decodes to "A&B".
    for (String pair : metadataString.split("&"))
    {
      int eq = pair.indexOf('=');
      // A pair with no "=" is a bare key, so "_12_1" becomes key "_12_1" with value "".
      String key = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
      String value = eq < 0 ? "" : decode(pair.substring(eq + 1)).trim();
      // Empty keys are skipped, as in "&&" or "=x", and so are keys made only of white space,
      // since trimming happens first.
      if (key.length() > 0)
      {
        result.put(key, value);
      }
    }
    return result;
  }

  private static String decode(String text)
  {
    try
    {
      // URLDecoder also turns "+" into a space. A malformed escape such as "%zz" throws
      // IllegalArgumentException, which the catch turns into returning the undecoded text.
      return URLDecoder.decode(text, "UTF-8");
    }
    catch (UnsupportedEncodingException | IllegalArgumentException e)
    {
      return text;
    }
  }
}
