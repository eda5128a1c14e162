// Stand-in for the host platform's course loader: loads courses from the host's courses table.
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbLoaderImpl;

import java.util.List;

public interface CourseDbLoader
{
  Course loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** Course ids are compared without case. */
  Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException;

  Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  /** The courses and organizations the user is enrolled in. */
  List<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  List<Course> loadAll() throws PersistenceException;

  /** Whether any course row (deleted ones included) has the course id; failures come as PersistenceRuntimeException. */
  boolean doesCourseIdExist(String courseId);

  public static final class Default
  {
    public static CourseDbLoader getInstance() throws PersistenceException
    {
      return CourseDbLoaderImpl.INSTANCE;
    }
  }
}
