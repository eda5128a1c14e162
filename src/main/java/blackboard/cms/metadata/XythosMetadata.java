package blackboard.cms.metadata;

import blackboard.persist.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata of one content-system entry: attribute name to value. The attribute names are the
 * persistent labels of the metadata form fields; the values are kept on the entry as storage
 * properties of the "blackboard.com" namespace.
 */
public class XythosMetadata
{
  /** The data type whose attribute definitions are the metadata attributes. */
  public static final DataType DATA_TYPE = new DataType(XythosMetadata.class);

  private String _entryId;
  private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The storage entry id the metadata was loaded from; null when built from properties.
   */
  public String getEntryId()
  {
    return _entryId;
  }

  public void setEntryId(String entryId)
  {
    _entryId = entryId;
  }

  /**
   * Null when the attribute has no value.
   */
  public String getValue(String attributeName)
  {
    return _attributes.get(attributeName);
  }

  /**
   * A null value removes the attribute.
   */
  public void setValue(String attributeName, String value)
  {
    if (value == null)
    {
      _attributes.remove(attributeName);
    }
    else
    {
      _attributes.put(attributeName, value);
    }
  }

  /**
   * The attributes in the order they were set; a live view.
   */
  public Map<String, String> getAttributes()
  {
    return _attributes;
  }
}
