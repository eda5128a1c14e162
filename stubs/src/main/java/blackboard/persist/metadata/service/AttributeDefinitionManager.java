// Stand-in for the host platform's metadata attribute definition manager: keeps the attribute definitions of each data type in memory.
package blackboard.persist.metadata.service;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import blackboard.persist.DataType;
import blackboard.persist.metadata.AttributeDefinition;

public class AttributeDefinitionManager
{
  private final Map<DataType, Set<AttributeDefinition>> _definitions = new ConcurrentHashMap<DataType, Set<AttributeDefinition>>();

  /** The attribute definitions of the data type, in the order they were added; empty when it has none. */
  public Set<AttributeDefinition> getDefinitions(DataType dataType)
  {
    Set<AttributeDefinition> defs = _definitions.get(dataType);
    return defs == null ? Collections.<AttributeDefinition>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<AttributeDefinition>(defs));
  }

  /** Adds a definition to its data type; an equal definition is kept once. */
  public synchronized void addDefinition(AttributeDefinition definition)
  {
    _definitions.computeIfAbsent(definition.getEntityDataType(), k -> Collections.synchronizedSet(new LinkedHashSet<AttributeDefinition>())).add(definition);
  }
}
