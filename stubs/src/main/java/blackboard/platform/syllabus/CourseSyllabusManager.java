// Stand-in for the host platform's syllabus manager: where a syllabus content item keeps its XML file (in the course's content folder).
package blackboard.platform.syllabus;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;
import java.io.IOException;

public class CourseSyllabusManager
{
  public static final String SYLLABUS_FILE_NAME = "syllabus.xml";

  public File getSyllabusFile(Course course, Id contentId) throws IOException
  {
    try
    {
      File dir = new CourseContentFileManager(new CourseFileManager()).getRootDirectory(course, contentId);
      return new File(dir, SYLLABUS_FILE_NAME);
    }
    catch (FileSystemException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
