// Stand-in for the host platform's long mapping: a long property in a bigint column.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class LongMapping extends Mapping
{
  public LongMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    long l = rst.getLong(getFullColumnName(strTableAlias));
    return rst.wasNull() ? null : Long.valueOf(l);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    if (obj == null)
    {
      stmt.setNull(nStartPos, Types.BIGINT);
    }
    else
    {
      stmt.setLong(nStartPos, obj instanceof Number ? ((Number) obj).longValue() : Long.parseLong(obj.toString()));
    }
    return 1;
  }
}
