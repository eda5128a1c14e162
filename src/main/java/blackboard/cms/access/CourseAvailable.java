package blackboard.cms.access;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;

/**
 * Course availability: a course is available when it is marked available.
 */
public class CourseAvailable extends ObjectAvailableImpl
{
  private final Course _course;

  /**
   * The course is loaded once, here.
   */
  public CourseAvailable(Id courseId, Id userId) throws PersistenceException
  {
    super(courseId, userId);
    _course = CourseDbLoader.Default.getInstance().loadById(courseId);
  }

  @Override
  public boolean isAvailable()
  {
    return _course != null && _course.getIsAvailable();
  }

  protected Course getCourse()
  {
    return _course;
  }
}
