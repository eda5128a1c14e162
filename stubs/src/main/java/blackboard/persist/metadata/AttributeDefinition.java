// Stand-in for the host platform's metadata attribute definition: a plain bean naming one extra attribute of a data type.
package blackboard.persist.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class AttributeDefinition extends BbObject
{
  private String _name;
  private DataType _entityDataType;

  public AttributeDefinition()
  {
  }

  public AttributeDefinition(DataType entityDataType, String name)
  {
    _entityDataType = entityDataType;
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /** The data type whose objects carry the attribute. */
  public DataType getEntityDataType()
  {
    return _entityDataType;
  }

  public void setEntityDataType(DataType entityDataType)
  {
    _entityDataType = entityDataType;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AttributeDefinition))
    {
      return false;
    }
    AttributeDefinition other = (AttributeDefinition) o;
    return java.util.Objects.equals(_name, other._name) && java.util.Objects.equals(_entityDataType, other._entityDataType);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(_name, _entityDataType);
  }
}
