// Stand-in for the host platform's course manager factory (extended): hands out the course manager backed by the course loader.
package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.course.impl.CourseDbLoaderImpl;

import java.util.List;

public class CourseManagerExFactory
{
  private static final CourseManagerEx INSTANCE = new CourseManagerEx()
  {
    @Override
    public Course getCourse(Id courseId) throws KeyNotFoundException, PersistenceException
    {
      return CourseDbLoaderImpl.INSTANCE.loadById(courseId);
    }

    @Override
    public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException
    {
      return CourseDbLoaderImpl.INSTANCE.loadByCourseId(courseId);
    }

    @Override
    public List<Course> executeSearch(CourseSearch search) throws PersistenceException
    {
      return CourseDbLoaderImpl.INSTANCE.loadPage(search.getServiceLevel(), search.getAvailableOnly(), search.getOffset(),
                                                  search.getCount(), search.getQuery().getUsePaging());
    }
  };

  public static CourseManagerEx getInstance()
  {
    return INSTANCE;
  }
}
