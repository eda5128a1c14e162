// Stand-in for the host platform's course content manager factory: hands out the one course content manager.
package blackboard.platform.coursecontent;

public final class CourseContentManagerFactory
{
  private static final CourseContentManager INSTANCE = new CourseContentManager();

  private CourseContentManagerFactory()
  {
  }

  public static CourseContentManager getInstance()
  {
    return INSTANCE;
  }
}
