// Stand-in for the host platform's object map of data objects: a table, the object class and its column mappings.
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DbBbObjectMap implements DbObjectMap
{
  protected final Class<?> _objectClass;
  protected final String _tableName;
  private final List<Mapping> _mappings = new ArrayList<>();
  private Constructor<?> _constructor;
  private DataType _dataType;

  public DbBbObjectMap(Class<?> objectClass, String tableName)
  {
    _objectClass = objectClass;
    _tableName = tableName;
    initObjectConstructor();
  }

  /** Finds the no-argument constructor that new objects are made with. */
  protected void initObjectConstructor()
  {
    if (_objectClass == null)
    {
      return;
    }
    try
    {
      _constructor = _objectClass.getDeclaredConstructor();
      _constructor.setAccessible(true);
    }
    catch (NoSuchMethodException e)
    {
      _constructor = null;
    }
  }

  public void addMapping(Mapping mapping)
  {
    _mappings.add(mapping);
  }

  public String getTableName()
  {
    return _tableName;
  }

  public Class<?> getTargetClass()
  {
    return _objectClass;
  }

  /** The class's static DATA_TYPE where it has one, else a data type of the class. */
  public DataType getDataType()
  {
    if (_dataType == null)
    {
      _dataType = dataTypeOf(_objectClass);
    }
    return _dataType;
  }

  public void setDataType(DataType dataType)
  {
    _dataType = dataType;
  }

  public static DataType dataTypeOf(Class<?> c)
  {
    if (c == null)
    {
      return DataType.NULL_DATA_TYPE;
    }
    try
    {
      Field f = c.getField("DATA_TYPE");
      if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof DataType)
      {
        return (DataType) f.get(null);
      }
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      // no DATA_TYPE constant
    }
    return new DataType(c);
  }

  public List<Mapping> getMappingList()
  {
    return Collections.unmodifiableList(_mappings);
  }

  public Mapping getMapping(String name)
  {
    for (Mapping m : _mappings)
    {
      if (m.getName().equals(name))
      {
        return m;
      }
    }
    for (Mapping m : _mappings)
    {
      if (m.getName().equalsIgnoreCase(name))
      {
        return m;
      }
    }
    return null;
  }

  public Mapping getPrimaryKeyMapping()
  {
    for (Mapping m : _mappings)
    {
      if (m.isPrimaryKey())
      {
        return m;
      }
    }
    return null;
  }

  public String getSelectColumnListSql(String tableAlias)
  {
    return selectColumnList(getMappingList(), tableAlias);
  }

  static String selectColumnList(List<Mapping> mappings, String tableAlias)
  {
    StringBuilder sb = new StringBuilder();
    for (Mapping m : mappings)
    {
      for (String col : m.getColumns())
      {
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        if (tableAlias != null && tableAlias.length() > 0)
        {
          sb.append(tableAlias).append('.');
        }
        sb.append(col);
      }
    }
    return sb.toString();
  }

  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    if (_constructor == null)
    {
      throw new PersistenceException("No no-argument constructor to build " + _objectClass + " from table " + _tableName);
    }
    try
    {
      return _constructor.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new PersistenceException("Could not create " + _objectClass.getName(), e);
    }
  }

  @Override
  public String toString()
  {
    return "DbBbObjectMap[" + _tableName + "]";
  }
}
