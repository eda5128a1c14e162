// Stand-in for the host platform's e-mail recipient loader: the e-mail views of a course's members, read from the host tables of the stand-in database.
package blackboard.platform.email;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.StandInDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.user.UserEmailView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EmailUserLoaderUtil
{
  private static final String BY_COURSE =
      "SELECT u.pk1, u.user_id, u.email FROM users u JOIN course_users cu ON cu.users_pk1 = u.pk1"
      + " WHERE cu.crsmain_pk1 = ? AND cu.row_status = 0 AND u.row_status = 0 ORDER BY u.user_id";

  private static final String AVAILABLE_BY_COURSE_AND_ROLE =
      "SELECT u.pk1, u.user_id, u.email FROM users u JOIN course_users cu ON cu.users_pk1 = u.pk1"
      + " WHERE cu.crsmain_pk1 = ? AND cu.role = ? AND cu.available_ind = 'Y' AND u.available_ind = 'Y'"
      + " AND cu.row_status = 0 AND u.row_status = 0 ORDER BY u.user_id";

  private EmailUserLoaderUtil()
  {
  }

  public static List<UserEmailView> loadByCourseId(Id courseId)
  {
    return load(BY_COURSE, courseId, null);
  }

  public static List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role)
  {
    return load(AVAILABLE_BY_COURSE_AND_ROLE, courseId, role.getIdentifier());
  }

  /** The stand-in keeps no course group memberships, so a group has no recipients. */
  public static List<UserEmailView> loadByGroupId(String groupId)
  {
    return Collections.emptyList();
  }

  /** Database failures come as PersistenceRuntimeException. */
  private static List<UserEmailView> load(String sql, Id courseId, String role)
  {
    List<UserEmailView> views = new ArrayList<UserEmailView>();
    if (!(courseId instanceof PkId) || !courseId.isSet())
    {
      return views;
    }
    try (Connection con = StandInDatabase.getConnection(); PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setLong(1, ((PkId) courseId).getPk1());
      if (role != null)
      {
        ps.setString(2, role);
      }
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          UserEmailView view = new UserEmailView();
          view.setId(Id.generateId(User.DATA_TYPE, rs.getLong(1)));
          view.setUserName(rs.getString(2));
          view.setEmailAddress(rs.getString(3));
          views.add(view);
        }
      }
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException("Cannot load e-mail recipients of course " + courseId, e);
    }
    return views;
  }
}
