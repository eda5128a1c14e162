// Stand-in for the host platform's course collection: the courses (or organizations) a domain covers.
package blackboard.platform.security;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;

public class CourseCollection
{
  private final List<Course> _courses = new ArrayList<Course>();

  public List<Course> getCollectedCourses() throws PersistenceException
  {
    return new ArrayList<Course>(_courses);
  }

  public void addCourse(Course course)
  {
    _courses.add(course);
  }
}
