// Stand-in for the storage server's entry property: one value of a property definition on an entry.
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.security.api.Context;

import java.util.Arrays;

public class Property
{
  protected final Entry _entry;
  protected final PropertyDefinition _def;
  protected Object _value;

  protected Property(Entry entry, PropertyDefinition def, Object value)
  {
    _entry = entry;
    _def = def;
    _value = value;
  }

  public static Property create(Entry entry, PropertyDefinition def, Object value)
  {
    if (value instanceof Boolean)
    {
      return new BooleanProperty(entry, def, value);
    }
    if (value instanceof String[])
    {
      return new ShortStringArrayProperty(entry, def, value);
    }
    return new Property(entry, def, value);
  }

  public PropertyDefinition getPropertyDefinition()
  {
    return _def;
  }

  public String getValue()
  {
    if (_value instanceof String[])
    {
      return String.join(",", Arrays.asList((String[])_value));
    }
    return _value == null ? null : _value.toString();
  }

  public void setPropertyValue(String value, boolean lock, Context ctx) throws BridelinException
  {
    _value = _def.convert(value);
    _entry.storeProperty(_def, _value);
  }
}
