// Stand-in for the host platform's metadata attribute definition manager: the attribute definitions of each data type; the stand-in has none.
package blackboard.persist.metadata.service;

import java.util.Collections;
import java.util.Set;

import blackboard.persist.DataType;
import blackboard.persist.metadata.AttributeDefinition;

public class AttributeDefinitionManager
{
  /** The attribute definitions of the data type: none. */
  public Set<AttributeDefinition> getDefinitions(DataType dataType)
  {
    return Collections.<AttributeDefinition>emptySet();
  }
}
