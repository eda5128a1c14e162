// Stand-in for the storage server's string-array property: several short strings on an entry.
package com.bridelin.storageServer.properties.api;

import com.bridelin.fileSystem.Entry;

public class ShortStringArrayProperty extends Property
{
  ShortStringArrayProperty(Entry entry, PropertyDefinition def, Object value)
  {
    super(entry, def, value);
  }

  public String[] getStringValues()
  {
    return _value == null ? new String[0] : ((String[])_value).clone();
  }
}
