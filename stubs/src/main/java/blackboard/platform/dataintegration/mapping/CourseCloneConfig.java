// Stand-in for the host platform's course clone settings: how content-system links are copied with a course.
package blackboard.platform.dataintegration.mapping;

public class CourseCloneConfig
{
  public enum CloneOptions
  {
    /** Copy the links only; no course files are copied. */
    LINKS,
    /** Copy the links and register them for the target course. */
    LINKS_AND_REGISTERED,
    /** Copy the linked files into the target course's files and link to the copies. */
    LINKS_AND_COURSE_FILES
  }
}
