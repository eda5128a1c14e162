// Stand-in for the host platform's boolean mapping: a boolean property in a boolean column.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanMapping extends Mapping
{
  public BooleanMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    boolean b = rst.getBoolean(getFullColumnName(strTableAlias));
    return rst.wasNull() ? null : Boolean.valueOf(b);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    if (obj == null)
    {
      stmt.setNull(nStartPos, Types.BOOLEAN);
    }
    else
    {
      stmt.setBoolean(nStartPos, obj instanceof Boolean ? (Boolean) obj : Boolean.parseBoolean(obj.toString()));
    }
    return 1;
  }
}
