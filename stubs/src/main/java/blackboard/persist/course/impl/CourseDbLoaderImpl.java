// Stand-in for the host platform's course loader implementation: reads the host's courses and course_users tables.
package blackboard.persist.course.impl;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.impl.HostJdbc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoaderEx;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Unlike the platform's course loader, this stub has no forms that take a Connection or a
 * heavy-load flag; each call runs its own query through HostJdbc.
 */
public class CourseDbLoaderImpl implements CourseDbLoaderEx
{
  public static final CourseDbLoaderImpl INSTANCE = new CourseDbLoaderImpl();

  static final String COLUMNS = "c.pk1, c.course_id, c.batch_uid, c.title, c.description, c.service_level, c.allow_guests_ind, "
                                + "c.allow_observers_ind, c.available_ind, c.banner_image, c.row_status, c.dtcreated, c.dtmodified";

  @Override
  public Course loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM courses c WHERE c.pk1 = ? AND c.row_status = 0",
                             CourseDbLoaderImpl::map, "Course " + id, pk1(id));
  }

  @Override
  public Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM courses c WHERE c.pk1 = ?", CourseDbLoaderImpl::map,
                             "Course " + id, pk1(id));
  }

  @Override
  public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM courses c WHERE LOWER(c.course_id) = LOWER(?) AND c.row_status = 0",
                             CourseDbLoaderImpl::map, "Course " + courseId, courseId);
  }

  @Override
  public Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM courses c WHERE LOWER(c.course_id) = LOWER(?) ORDER BY c.row_status",
                             CourseDbLoaderImpl::map, "Course " + courseId, courseId);
  }

  @Override
  public Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM courses c WHERE c.batch_uid = ? AND c.row_status = 0",
                             CourseDbLoaderImpl::map, "Course with batch uid " + batchUid, batchUid);
  }

  @Override
  public boolean doesCourseIdExist(String courseId)
  {
    try
    {
      return !HostJdbc.query("SELECT " + COLUMNS + " FROM courses c WHERE LOWER(c.course_id) = LOWER(?)",
                             CourseDbLoaderImpl::map, courseId).isEmpty();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public List<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.query("SELECT " + COLUMNS + " FROM courses c JOIN course_users cu ON cu.crsmain_pk1 = c.pk1 "
                          + "WHERE cu.users_pk1 = ? AND c.row_status = 0 AND cu.row_status = 0 ORDER BY c.course_id",
                          CourseDbLoaderImpl::map, userPk1(userId));
  }

  @Override
  public List<Course> loadByUserIdAndServiceLevel(Id userId, Course.ServiceLevel level, boolean considerAvailability)
    throws KeyNotFoundException, PersistenceException
  {
    String sql = "SELECT " + COLUMNS + " FROM courses c JOIN course_users cu ON cu.crsmain_pk1 = c.pk1 "
                 + "WHERE cu.users_pk1 = ? AND c.service_level = ? AND c.row_status = 0 AND cu.row_status = 0"
                 + (considerAvailability ? " AND c.available_ind = 'Y' AND cu.available_ind = 'Y'" : "")
                 + " ORDER BY c.course_id";
    return HostJdbc.query(sql, CourseDbLoaderImpl::map, userPk1(userId), level);
  }

  @Override
  public List<Course> loadAll() throws PersistenceException
  {
    return HostJdbc.query("SELECT " + COLUMNS + " FROM courses c WHERE c.row_status = 0 ORDER BY c.pk1", CourseDbLoaderImpl::map);
  }

  /** One page of the courses of a service level, ordered by their row key. */
  public List<Course> loadPage(Course.ServiceLevel level, boolean onlyAvailable, int offset, int count, boolean usePaging)
    throws PersistenceException
  {
    String sql = "SELECT " + COLUMNS + " FROM courses c WHERE c.row_status = 0"
                 + (level == null ? "" : " AND c.service_level = ?")
                 + (onlyAvailable ? " AND c.available_ind = 'Y'" : "")
                 + " ORDER BY c.pk1" + (usePaging ? " LIMIT " + Math.max(count, 0) + " OFFSET " + Math.max(offset, 0) : "");
    return level == null ? HostJdbc.query(sql, CourseDbLoaderImpl::map) : HostJdbc.query(sql, CourseDbLoaderImpl::map, level);
  }

  static long pk1(Id id) throws KeyNotFoundException
  {
    if (!(id instanceof PkId) || !id.isSet())
    {
      throw new KeyNotFoundException("No course for id " + id);
    }
    return ((PkId) id).getPk1();
  }

  private static long userPk1(Id id) throws KeyNotFoundException
  {
    if (!(id instanceof PkId) || !id.isSet())
    {
      throw new KeyNotFoundException("No user for id " + id);
    }
    return ((PkId) id).getPk1();
  }

  static Course map(ResultSet rs) throws SQLException, PersistenceException
  {
    Course c = new Course();
    c.setId(Id.generateId(Course.DATA_TYPE, rs.getLong("pk1")));
    c.setCourseId(rs.getString("course_id"));
    c.setBatchUid(rs.getString("batch_uid"));
    c.setTitle(rs.getString("title"));
    c.setDescription(rs.getString("description"));
    c.setServiceLevelType(Course.ServiceLevel.valueOf(rs.getString("service_level")));
    c.setAllowGuests(HostJdbc.toBoolean(rs.getString("allow_guests_ind")));
    c.setAllowObservers(HostJdbc.toBoolean(rs.getString("allow_observers_ind")));
    c.setIsAvailable(HostJdbc.toBoolean(rs.getString("available_ind")));
    String banner = rs.getString("banner_image");
    c.setBannerImageFile(banner == null ? null : new BbFile(banner));
    c.setIsDeleted(rs.getInt("row_status") != 0);
    c.setCreatedDate(HostJdbc.toCalendar(rs.getTimestamp("dtcreated")));
    c.setModifiedDate(HostJdbc.toCalendar(rs.getTimestamp("dtmodified")));
    return c;
  }
}
