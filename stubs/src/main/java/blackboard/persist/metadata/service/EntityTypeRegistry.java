// Stand-in for the host platform's entity type registry: a key for each data type.
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

public interface EntityTypeRegistry
{
  /** The registered key of the data type; raises EntityTypeNotFoundException for an unknown one. */
  String getKey(DataType dataType) throws EntityTypeNotFoundException;
}
