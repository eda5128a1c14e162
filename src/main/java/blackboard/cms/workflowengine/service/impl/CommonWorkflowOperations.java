package blackboard.cms.workflowengine.service.impl;

import blackboard.db.DbUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers shared by the workflow DAOs.
 */
public class CommonWorkflowOperations
{
  private CommonWorkflowOperations()
  {
  }

  /**
   * The assigned user's full name from the "user_firstname" and "user_lastname" columns of a
   * joined row: "First Last", either part left out when missing, "" when both are.
   */
  public static String displayNameFromResultSet(ResultSet rst) throws SQLException
  {
    String first = DbUtil.getString(rst, "user_firstname", "").trim();
    String last = DbUtil.getString(rst, "user_lastname", "").trim();
    if (first.length() == 0)
    {
      return last;
    }
    if (last.length() == 0)
    {
      return first;
    }
    return first + " " + last;
  }
}
