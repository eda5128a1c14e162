// Stand-in for the host platform's data type: names the kind of object an Id belongs to, by its class.
package blackboard.persist;

import java.io.Serializable;

public class DataType implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** The type of ids that name no kind of object. */
  public static final DataType NULL_DATA_TYPE = new DataType("NULL");

  private final String _name;
  private final transient Class<?> _dataClass;

  public DataType(Class<?> dataClass)
  {
    _dataClass = dataClass;
    _name = dataClass.getName();
  }

  public DataType(String name)
  {
    _dataClass = null;
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public Class<?> getDataClass()
  {
    return _dataClass;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof DataType && _name.equals(((DataType) o)._name);
  }

  @Override
  public int hashCode()
  {
    return _name.hashCode();
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
