// Stand-in for the host platform's plain mapping: a property of any other type, bound and read as a JDBC object.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ObjectMapping extends Mapping
{
  private final Class<?> _type;

  public ObjectMapping(String name, Class<?> type, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
    _type = type;
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    String col = getFullColumnName(strTableAlias);
    if (_type != null && _type != Object.class)
    {
      return rst.getObject(col, BeanAccessor.wrap(_type));
    }
    return rst.getObject(col);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    stmt.setObject(nStartPos, obj);
    return 1;
  }
}
