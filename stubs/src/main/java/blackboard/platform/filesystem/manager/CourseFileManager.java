// Stand-in for the host platform's course file manager: a course's files on disk under "<shared content>/courses/1/<course id>".
package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class CourseFileManager implements FileManager
{
  public static final String COURSES_DIR = "courses";

  public File getRootDirectory(String courseId) throws FileSystemException
  {
    if (courseId == null || courseId.isEmpty())
    {
      throw new FileSystemException("No course id");
    }
    // "1": the installation's folder under courses, which the move report cuts local paths at.
    return new File(new File(new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), COURSES_DIR), "1"), courseId);
  }

  public File getRootDirectory(Course course) throws FileSystemException
  {
    return getRootDirectory(course.getCourseId());
  }

  public File getRootDirectory(Id courseId) throws FileSystemException
  {
    try
    {
      return getRootDirectory(CourseDbLoader.Default.getInstance().loadById(courseId));
    }
    catch (PersistenceException e)
    {
      throw new FileSystemException("No course " + courseId, e);
    }
  }

  /** The web path of a course's files: "/courses/<course id>/". */
  public String getWebRootDirectory(Course course)
  {
    return "/" + COURSES_DIR + "/" + course.getCourseId() + "/";
  }
}
