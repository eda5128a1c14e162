/*
 * Rebuilds a picker preference and its attribute values from DOM elements in the layout
 * MetadataPickerXmlPersister writes, using that class's name constants. Each method first locates
 * its element, which is either the given element itself or its first descendant with that name,
 * and returns null or an empty list when it is missing. Values that fail to parse are logged as
 * warnings and left unset, and the rest of the load goes on. No object id is set on the loaded
 * objects here.
 */
package blackboard.cms.metadatapicker.service;

import blackboard.cms.metadatapicker.MetadataPickerAttributeValues;
import blackboard.cms.metadatapicker.MetadataPickerUserPreference;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.IMetadataPickerUserPreference;
import blackboard.platform.contentsystem.manager.MetadataManager.ContentArea;
import blackboard.platform.forms.Field;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads picker data back from the XML that MetadataPickerXmlPersister writes. The given element
 * is the data's own element or one that contains it.
 */
public class MetadataPickerXmlLoader
{
  /**
   * Null when there is no preference element. An unknown format or area is left unset.
   */
  public MetadataPickerUserPreference loadMetadataPickerUserPreference(Element rootElement)
  {
    Element element = find(rootElement, MetadataPickerXmlPersister.PREFERENCE_ELEMENT);
    if (element == null)
    {
      return null;
    }
    MetadataPickerUserPreference pref = new MetadataPickerUserPreference();
    // A missing attribute reads as "", which parseBoolean turns into false; only "true" in any
    // letter case gives true.
    pref.setInSynch(Boolean.parseBoolean(element.getAttribute(MetadataPickerXmlPersister.INSYNCH_ATTRIBUTE)));
    String format = element.getAttribute(MetadataPickerXmlPersister.FORMAT_ATTRIBUTE);
    // getAttribute returns "" for a missing attribute, so this length check means the attribute is
    // absent.
    if (format.length() > 0)
    {
      try
      {
        pref.setMetadataFormat(IMetadataPickerUserPreference.FormatType.valueOf(format.toUpperCase()));
      }
      catch (IllegalArgumentException e)
      {
        LogServiceFactory.getInstance().logWarning("Unknown metadata display format: " + format);
      }
    }
    String area = element.getAttribute(MetadataPickerXmlPersister.CONTENTAREA_ATTRIBUTE);
    if (area.length() > 0)
    {
      try
      {
        // Unlike the format, the area is not upper-cased, so it must match the enum name exactly;
        // "coursecontent" would be logged and left unset.
        pref.setContentArea(ContentArea.valueOf(area));
      }
      catch (IllegalArgumentException e)
      {
        LogServiceFactory.getInstance().logWarning("Unknown metadata content area: " + area);
      }
    }
    return pref;
  }

  /**
   * MetadataPickerAttributeValues objects in document order; empty when there is no values
   * element. A field id that does not parse is left unset.
   */
  public List<Object> loadMetadataPickerAttributeValues(Element rootElement)
  {
    List<Object> result = new ArrayList<Object>();
    Element element = find(rootElement, MetadataPickerXmlPersister.VALUES_ELEMENT);
    if (element == null)
    {
      return result;
    }
    // getElementsByTagName collects every descendant "attribute" element in document order, not
    // only direct children.
    NodeList attributes = element.getElementsByTagName(MetadataPickerXmlPersister.ATTRIBUTE_ELEMENT);
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Element attribute = (Element) attributes.item(i);
      MetadataPickerAttributeValues value = new MetadataPickerAttributeValues();
      String fieldId = attribute.getAttribute(MetadataPickerXmlPersister.FIELDID_ATTRIBUTE);
      if (fieldId.length() > 0)
      {
        try
        {
          // Any exception from building the id is caught, so one bad id does not stop the other
          // attributes from loading.
          value.setFieldId(Id.generateId(Field.DATA_TYPE, fieldId));
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logWarning("Bad metadata field id: " + fieldId);
        }
      }
      // hasAttribute keeps a missing name null and a present but empty name as "".
      if (attribute.hasAttribute(MetadataPickerXmlPersister.NAME_ATTRIBUTE))
      {
        value.setAttributeName(attribute.getAttribute(MetadataPickerXmlPersister.NAME_ATTRIBUTE));
      }
      // childText gives null when the child is missing, which matches the persister leaving out
      // null labels and values.
      value.setLabel(childText(attribute, MetadataPickerXmlPersister.LABEL_ELEMENT));
      value.setAttributeValue(childText(attribute, MetadataPickerXmlPersister.VALUE_ELEMENT));
      // The position is the element's index, so three attribute elements get 0, 1 and 2 in
      // document order.
      value.setPosition(i);
      result.add(value);
    }
    return result;
  }

  /**
   * Passing the values element itself returns it directly. Otherwise the first matching descendant
   * in document order is used, and a null root gives null.
   */
  private static Element find(Element root, String name)
  {
    if (root == null)
    {
      return null;
    }
    if (name.equals(root.getNodeName()))
    {
      return root;
    }
    NodeList list = root.getElementsByTagName(name);
    return list.getLength() == 0 ? null : (Element) list.item(0);
  }

  private static String childText(Element parent, String name)
  {
    // Only direct children are searched and the first match wins; getTextContent joins all text
    // inside that child.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element && name.equals(child.getNodeName()))
      {
        return child.getTextContent();
      }
    }
    return null;
  }
}
