// Stand-in for the host platform's filtered object map: another map's table and objects with only the named mappings (and the key).
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilteredDbObjectMap implements DbObjectMap
{
  private final DbObjectMap _map;
  private final List<Mapping> _mappings = new ArrayList<>();

  public FilteredDbObjectMap(DbObjectMap map, String[] names)
  {
    _map = map;
    List<String> keep = new ArrayList<>();
    for (String n : names)
    {
      keep.add(n.toLowerCase());
    }
    for (Mapping m : map.getMappingList())
    {
      if (m.isPrimaryKey() || keep.contains(m.getName().toLowerCase()))
      {
        _mappings.add(m);
      }
    }
  }



  public String getTableName()
  {
    return _map.getTableName();
  }

  public Class<?> getTargetClass()
  {
    return _map.getTargetClass();
  }

  public DataType getDataType()
  {
    return _map.getDataType();
  }

  public List<Mapping> getMappingList()
  {
    return Collections.unmodifiableList(_mappings);
  }

  public Mapping getMapping(String name)
  {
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
    return _map.getPrimaryKeyMapping();
  }

  public String getSelectColumnListSql(String tableAlias)
  {
    return DbBbObjectMap.selectColumnList(_mappings, tableAlias);
  }

  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    return _map.newObjectInstance(rst, strTableAlias);
  }

  @Override
  public String toString()
  {
    return "FilteredDbObjectMap" + Arrays.toString(_mappings.toArray());
  }
}
