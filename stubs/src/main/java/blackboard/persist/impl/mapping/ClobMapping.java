// Stand-in for the host platform's clob mapping: a long String property in a clob column.
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClobMapping extends Mapping implements IDbStringMapping
{
  private final boolean _nString;

  public ClobMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey, boolean nString)
  {
    super(name, column, insertUse, updateUse, primaryKey);
    _nString = nString;
  }

  public ClobMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    this(name, column, insertUse, updateUse, primaryKey, false);
  }

  public boolean isNString()
  {
    return _nString;
  }

  protected static BbDatabase database(Container container)
  {
    return container instanceof DatabaseContainer ? ((DatabaseContainer) container).getBbDatabase()
                                                   : BbDatabase.getDefaultInstance();
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    return DbUtil.getClob(database(container), rst, getFullColumnName(strTableAlias), null);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    DbUtil.setClob(database(container), stmt, nStartPos, obj == null ? null : obj.toString());
    return 1;
  }
}
