// Stand-in for the storage server's boolean property: a true/false value on an entry.
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.security.api.Context;

public class BooleanProperty extends Property
{
  BooleanProperty(Entry entry, PropertyDefinition def, Object value)
  {
    super(entry, def, value);
  }

  public boolean getBooleanValue()
  {
    return Boolean.TRUE.equals(_value);
  }

  public void setBooleanValue(boolean value, boolean lock, Context ctx) throws BridelinException
  {
    _value = Boolean.valueOf(value);
    _entry.storeProperty(_def, _value);
  }
}
