// Stand-in for the host platform's date mapping: a Calendar property in a timestamp column.
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class CalendarMapping extends Mapping
{
  public CalendarMapping(String name, String column, Use insertUse, Use updateUse, boolean primaryKey)
  {
    super(name, column, insertUse, updateUse, primaryKey);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    return DbUtil.getCalendar(rst, getFullColumnName(strTableAlias));
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
  {
    Calendar cal = null;
    if (obj instanceof Calendar)
    {
      cal = (Calendar) obj;
    }
    else if (obj instanceof Date)
    {
      cal = Calendar.getInstance();
      cal.setTime((Date) obj);
    }
    DbUtil.setCalendar(stmt, nStartPos, cal);
    return 1;
  }
}
