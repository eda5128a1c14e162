// Stand-in for the host platform's integer mapping: an int property in an integer column.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerMapping extends Mapping
{
  public IntegerMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    int i = rst.getInt(getFullColumnName(strTableAlias));
    return rst.wasNull() ? null : Integer.valueOf(i);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    if (obj == null)
    {
      stmt.setNull(nStartPos, Types.INTEGER);
    }
    else
    {
      stmt.setInt(nStartPos, obj instanceof Number ? ((Number) obj).intValue() : Integer.parseInt(obj.toString()));
    }
    return 1;
  }
}
