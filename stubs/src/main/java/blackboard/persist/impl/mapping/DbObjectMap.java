// Stand-in for the host platform's object map: which table an object type lives in and which property goes to which column.
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface DbObjectMap
{
  String getTableName();

  /** The class of the objects; null where the map builds none itself. */
  Class<?> getTargetClass();

  DataType getDataType();

  List<Mapping> getMappingList();

  /** The mapping of that property name (names compare without case), or null. */
  Mapping getMapping(String name);

  /** The mapping of the primary key, or null. */
  Mapping getPrimaryKeyMapping();

  /** "alias.col1, alias.col2, ..." of every mapped column. */
  String getSelectColumnListSql(String tableAlias);

  /** A new, empty object for the current row. */
  Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException;
}
