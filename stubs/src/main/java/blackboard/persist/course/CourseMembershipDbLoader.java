// Stand-in for the host platform's course membership loader: loads enrolments from the host's course_users table.
package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbLoaderImpl;

import java.util.List;

/**
 * Unlike the platform interface, this stub has no overloads with a Connection or heavy-load flag.
 */
public interface CourseMembershipDbLoader
{
  CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static CourseMembershipDbLoader getInstance() throws PersistenceException
    {
      return CourseMembershipDbLoaderImpl.INSTANCE;
    }
  }
}
