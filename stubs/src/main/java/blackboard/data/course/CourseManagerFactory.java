// Stand-in for the host platform's course manager factory: hands out the course manager backed by the course loader.
package blackboard.data.course;

public class CourseManagerFactory
{
  public static CourseManager getInstance()
  {
    return CourseManagerExFactory.getInstance();
  }
}
