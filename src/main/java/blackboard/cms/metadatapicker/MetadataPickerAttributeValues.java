/*
 * A persisted record, one row of table cms_md_picker_value, for a single attribute picked to show
 * with an object in one content area. Each field maps to a column through @Column, and the def
 * name is the property name that queries use, as the DAO does with entityId and contentArea. The
 * accessors only read and write the fields.
 */
package blackboard.cms.metadatapicker;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.contentsystem.data.IMetadataPickerAttributeValues;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.forms.Field;

/**
 * One metadata attribute picked for an object: the form field, its label and attribute name, and
 * the value as it was when picked.
 */
@Table("cms_md_picker_value")
public class MetadataPickerAttributeValues extends AbstractIdentifiable implements IMetadataPickerAttributeValues
{
  /**
   * The data type that getDataType returns for every record of this class.
   */
  public static final DataType DATA_TYPE = new DataType(MetadataPickerAttributeValues.class);

  /** The object the metadata is shown with; only its key is stored. */
  @Column(value = "entity_pk1", def = "entityId")
  Id _entityId;

  @Column(value = "content_area", def = "contentArea")
  MetadataManager.ContentArea _contentArea;

  /**
   * Marked as referring to a form field, so the stored key is the id of a Field.
   */
  @Column(value = "field_pk1", def = "fieldId")
  @RefersTo(Field.class)
  Id _fieldId;

  @Column(value = "label", def = "label")
  String _label;

  @Column(value = "attribute_name", def = "attributeName")
  String _attributeName;

  /**
   * The value captured when the attribute was picked; the static view returns this stored value
   * rather than the file's current one.
   */
  @Column(value = "attribute_value", def = "attributeValue")
  String _attributeValue;

  /**
   * The DAO sorts loaded records by this number, ascending, to give picking order.
   */
  @Column(value = "position", def = "position")
  int _position;

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getEntityId()
  {
    return _entityId;
  }

  public void setEntityId(Id entityId)
  {
    _entityId = entityId;
  }

  public MetadataManager.ContentArea getContentArea()
  {
    return _contentArea;
  }

  public void setContentArea(MetadataManager.ContentArea contentArea)
  {
    _contentArea = contentArea;
  }

  public Id getFieldId()
  {
    return _fieldId;
  }

  public void setFieldId(Id fieldId)
  {
    _fieldId = fieldId;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName(String attributeName)
  {
    _attributeName = attributeName;
  }

  public String getAttributeValue()
  {
    return _attributeValue;
  }

  public void setAttributeValue(String attributeValue)
  {
    _attributeValue = attributeValue;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }
}
