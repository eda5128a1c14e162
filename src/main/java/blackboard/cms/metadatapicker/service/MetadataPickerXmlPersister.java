/*
 * Turns a picker preference and a list of attribute values into elements created from the given
 * Document but not attached to it, so the caller appends them. Null properties produce no XML
 * attribute or child element, and MetadataPickerXmlLoader reads those absences back as unset. That
 * loader reads the name constants declared here, so both sides use the same names.
 */
package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes picker data into archive XML:
 * <pre>
 * &lt;metadatapickeruserpreference insynch="true" format="TABULAR" contentarea="COURSECONTENT"/&gt;
 * &lt;metadatapickerattributevalues&gt;
 *   &lt;attribute fieldid="_12_1" name="title"&gt;
 *     &lt;label&gt;Title&lt;/label&gt;&lt;value&gt;Intro&lt;/value&gt;
 *   &lt;/attribute&gt;
 * &lt;/metadatapickerattributevalues&gt;
 * </pre>
 * Missing parts are left out.
 */
public class MetadataPickerXmlPersister
{
  /**
   * These are package-private so the loader uses the same names. Renaming one stops XML written
   * under the old name from loading.
   */
  static final String PREFERENCE_ELEMENT = "metadatapickeruserpreference";
  static final String VALUES_ELEMENT = "metadatapickerattributevalues";
  static final String ATTRIBUTE_ELEMENT = "attribute";
  static final String LABEL_ELEMENT = "label";
  static final String VALUE_ELEMENT = "value";
  static final String INSYNCH_ATTRIBUTE = "insynch";
  static final String FORMAT_ATTRIBUTE = "format";
  static final String CONTENTAREA_ATTRIBUTE = "contentarea";
  static final String FIELDID_ATTRIBUTE = "fieldid";
  static final String NAME_ATTRIBUTE = "name";

  /**
   * An element without attributes for a null preference.
   */
  public Element persist(MetadataPickerUserPreference pref, Document doc)
  {
    // createElement does not attach the element, so it is only part of the document once the
    // caller appends it.
    Element element = doc.createElement(PREFERENCE_ELEMENT);
    if (pref != null)
    {
      // When a preference is given, insynch is always written as "true" or "false", and the loader
      // reads it back with Boolean.parseBoolean.
      element.setAttribute(INSYNCH_ATTRIBUTE, String.valueOf(pref.getInSynch()));
      if (pref.getMetadataFormat() != null)
      {
        // The enum name(), such as TABULAR, is what the loader's valueOf expects.
        element.setAttribute(FORMAT_ATTRIBUTE, pref.getMetadataFormat().name());
      }
      if (pref.getContentArea() != null)
      {
        element.setAttribute(CONTENTAREA_ATTRIBUTE, pref.getContentArea().name());
      }
    }
    return element;
  }

  public Element persist(List<MetadataPickerAttributeValues> values, Document doc)
  {
    Element element = doc.createElement(VALUES_ELEMENT);
    // A null list still yields an empty values element, which the loader reads as an empty list.
    if (values == null)
    {
      return element;
    }
    // Positions are not written: the loader numbers attributes by document order, so this list's
    // order is the order that comes back.
    for (MetadataPickerAttributeValues value : values)
    {
      Element attribute = doc.createElement(ATTRIBUTE_ELEMENT);
      if (value.getFieldId() != null)
      {
        // The external form, such as "_12_1", is what the loader passes to Id.generateId.
        attribute.setAttribute(FIELDID_ATTRIBUTE, value.getFieldId().toExternalString());
      }
      if (value.getAttributeName() != null)
      {
        attribute.setAttribute(NAME_ATTRIBUTE, value.getAttributeName());
      }
      if (value.getLabel() != null)
      {
        Element label = doc.createElement(LABEL_ELEMENT);
        // setTextContent stores the label as text, so markup characters are escaped when
        // serialised, and the loader reads it back with getTextContent.
        label.setTextContent(value.getLabel());
        attribute.appendChild(label);
      }
      if (value.getAttributeValue() != null)
      {
        Element text = doc.createElement(VALUE_ELEMENT);
        text.setTextContent(value.getAttributeValue());
        attribute.appendChild(text);
      }
      element.appendChild(attribute);
    }
    return element;
  }
}
