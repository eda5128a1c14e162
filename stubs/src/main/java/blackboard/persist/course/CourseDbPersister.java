// Stand-in for the host platform's course persister: stores courses in the host's courses table.
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbPersisterImpl;

/**
 * Unlike the platform interface, this stub has no overloads taking a Connection.
 */
public interface CourseDbPersister
{
  void persist(Course course) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static CourseDbPersister getInstance() throws PersistenceException
    {
      return CourseDbPersisterImpl.INSTANCE;
    }
  }
}
