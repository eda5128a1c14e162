// Stand-in for the host platform's entity type registry factory: every data type with a class is registered under its simple class name.
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

public class EntityTypeRegistryFactory
{
  private static final EntityTypeRegistry INSTANCE = new EntityTypeRegistry()
  {
    @Override
    public String getKey(DataType dataType) throws EntityTypeNotFoundException
    {
      if (dataType == null || dataType.getDataClass() == null)
      {
        throw new EntityTypeNotFoundException("No entity type registered for " + dataType);
      }
      return dataType.getDataClass().getSimpleName();
    }
  };

  public static EntityTypeRegistry getInstance()
  {
    return INSTANCE;
  }
}
