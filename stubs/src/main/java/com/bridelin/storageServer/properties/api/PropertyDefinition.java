// Stand-in for the storage server's property definition: namespace, name and value type of an entry property.
package com.bridelin.storageServer.properties.api;

import java.sql.Timestamp;

public class PropertyDefinition
{
  public static final int STRING_TYPE = 1;
  public static final int TIMESTAMP_TYPE = 5;
  public static final int BOOLEAN_TYPE = 7;
  public static final int SHORT_STRING_ARRAY_TYPE = 10;

  private final String _namespace;
  private final String _name;
  private final int _type;
  private final String _description;

  public PropertyDefinition(String namespace, String name, int type, String description)
  {
    _namespace = namespace;
    _name = name;
    _type = type;
    _description = description;
  }

  public String getNamespace() { return _namespace; }
  public String getName() { return _name; }
  public int getType() { return _type; }
  public String getDescription() { return _description; }

  public String getKey()
  {
    return _namespace + ":" + _name;
  }

  /** A value given as text, in this definition's type. */
  public Object convert(String value)
  {
    if (value == null)
    {
      return null;
    }
    switch (_type)
    {
      case BOOLEAN_TYPE: return Boolean.valueOf(value);
      case TIMESTAMP_TYPE: return Timestamp.valueOf(value);
      case SHORT_STRING_ARRAY_TYPE: return value.isEmpty() ? new String[0] : value.split(",");
      default: return value;
    }
  }
}
