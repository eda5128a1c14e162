// Stand-in for the host platform's string mapping: a String property in a character column.
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps one String property to a column: reads it with getString by the alias-qualified name and
 * writes the value's toString into one parameter slot.
 */
public class StringMapping extends Mapping implements IDbStringMapping
{
  private final boolean _nString;

  public StringMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey, boolean nString)
  {
    super(name, column, insertUse, updateUse, primaryKey);
    _nString = nString;
  }

  public StringMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    this(name, column, insertUse, updateUse, primaryKey, false);
  }

  public boolean isNString()
  {
    return _nString;
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    return rst.getString(getFullColumnName(strTableAlias));
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    DbUtil.setString(stmt, nStartPos, obj == null ? null : obj.toString());
    return 1;
  }
}
