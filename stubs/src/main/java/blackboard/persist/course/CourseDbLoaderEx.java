// Stand-in for the host platform's extended course loader: also finds courses whose rows are marked deleted.
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbLoaderImpl;

import java.util.List;

public interface CourseDbLoaderEx extends CourseDbLoader
{
  Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException;

  /** The user's courses of one service level; only available courses and memberships when asked. */
  List<Course> loadByUserIdAndServiceLevel(Id userId, Course.ServiceLevel level, boolean considerAvailability)
    throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static CourseDbLoaderEx getInstance() throws PersistenceException
    {
      return CourseDbLoaderImpl.INSTANCE;
    }
  }
}
