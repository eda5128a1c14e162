// Stand-in for the host platform's course manager: course lookups by id and course id.
package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public interface CourseManager
{
  Course getCourse(Id courseId) throws KeyNotFoundException, PersistenceException;

  /** Course ids are compared without case. */
  Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException;
}
