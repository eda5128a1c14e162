// Stand-in for the host platform's course membership loader implementation: reads the host's course_users table.
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.impl.HostJdbc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseMembershipDbLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CourseMembershipDbLoaderImpl implements CourseMembershipDbLoader
{
  public static final CourseMembershipDbLoaderImpl INSTANCE = new CourseMembershipDbLoaderImpl();

  static final String SELECT = "SELECT pk1, crsmain_pk1, users_pk1, role, available_ind, dtcreated, dtmodified FROM course_users ";

  @Override
  public CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne(SELECT + "WHERE pk1 = ? AND row_status = 0", CourseMembershipDbLoaderImpl::map,
                             "Course membership " + id, pk1(id, "course membership"));
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne(SELECT + "WHERE crsmain_pk1 = ? AND users_pk1 = ? AND row_status = 0",
                             CourseMembershipDbLoaderImpl::map, "Course membership of " + userId + " in " + courseId,
                             pk1(courseId, "course"), pk1(userId, "user"));
  }

  @Override
  public List<CourseMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.query(SELECT + "WHERE crsmain_pk1 = ? AND row_status = 0 ORDER BY pk1", CourseMembershipDbLoaderImpl::map,
                          pk1(courseId, "course"));
  }

  @Override
  public List<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.query(SELECT + "WHERE users_pk1 = ? AND row_status = 0 ORDER BY pk1", CourseMembershipDbLoaderImpl::map,
                          pk1(userId, "user"));
  }

  static long pk1(Id id, String what) throws KeyNotFoundException
  {
    if (!(id instanceof PkId) || !id.isSet())
    {
      throw new KeyNotFoundException("No " + what + " for id " + id);
    }
    return ((PkId) id).getPk1();
  }

  static CourseMembership map(ResultSet rs) throws SQLException, PersistenceException
  {
    CourseMembership cm = new CourseMembership();
    cm.setId(Id.generateId(CourseMembership.DATA_TYPE, rs.getLong("pk1")));
    cm.setCourseId(Id.generateId(Course.DATA_TYPE, rs.getLong("crsmain_pk1")));
    cm.setUserId(Id.generateId(User.DATA_TYPE, rs.getLong("users_pk1")));
    CourseMembership.Role role = CourseMembership.Role.fromIdentifier(rs.getString("role"));
    cm.setRole(role == null ? CourseMembership.Role.STUDENT : role);
    cm.setIsAvailable(HostJdbc.toBoolean(rs.getString("available_ind")));
    cm.setCreatedDate(HostJdbc.toCalendar(rs.getTimestamp("dtcreated")));
    cm.setModifiedDate(HostJdbc.toCalendar(rs.getTimestamp("dtmodified")));
    return cm;
  }
}
