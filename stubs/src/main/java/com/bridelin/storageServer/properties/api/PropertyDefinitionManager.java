// Stand-in for the storage server's property definition manager: definitions kept in memory by namespace and name.
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyDefinitionManager
{
  private static final Map<String, PropertyDefinition> _defs = new LinkedHashMap<String, PropertyDefinition>();

  public static synchronized PropertyDefinition findPropertyDefinition(String namespace, String name, Context ctx)
    throws BridelinException
  {
    return _defs.get(namespace + ":" + name);
  }

  public static synchronized PropertyDefinition createPropertyDefinitionSafe(String namespace, String name, int type,
      boolean system, boolean visible, boolean modifiable, boolean multiValue, boolean readOnly, boolean indexed,
      String description) throws BridelinException
  {
    String key = namespace + ":" + name;
    if (_defs.containsKey(key))
    {
      throw new DuplicatePropertyDefinitionException("Property definition exists: " + key);
    }
    PropertyDefinition def = new PropertyDefinition(namespace, name, type, description);
    _defs.put(key, def);
    return def;
  }
}
