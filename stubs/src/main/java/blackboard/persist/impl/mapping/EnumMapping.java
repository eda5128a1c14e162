// Stand-in for the host platform's enum mapping: an enum property stored as its constant name in a character column.
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class EnumMapping extends Mapping
{
  private final Class<? extends Enum> _enumClass;

  public EnumMapping(String name, Class<? extends Enum> enumClass, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
    _enumClass = enumClass;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    String s = rst.getString(getFullColumnName(strTableAlias));
    if (s == null)
    {
      return null;
    }
    try
    {
      return Enum.valueOf(_enumClass, s.trim());
    }
    catch (IllegalArgumentException e)
    {
      throw new PersistenceException("No " + _enumClass.getName() + " named " + s, e);
    }
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    if (obj == null)
    {
      stmt.setNull(nStartPos, Types.VARCHAR);
    }
    else
    {
      stmt.setString(nStartPos, obj instanceof Enum ? ((Enum<?>) obj).name() : obj.toString());
    }
    return 1;
  }
}
