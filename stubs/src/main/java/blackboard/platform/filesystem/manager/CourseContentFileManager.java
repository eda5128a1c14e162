// Stand-in for the host platform's course content file manager: a content item's files under its course's folder ("content/<content id>").
package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class CourseContentFileManager implements FileManager
{
  private final CourseFileManager _courseFileManager;

  public CourseContentFileManager(CourseFileManager courseFileManager)
  {
    _courseFileManager = courseFileManager;
  }

  public File getRootDirectory(Course course, Id contentId) throws FileSystemException
  {
    return new File(new File(_courseFileManager.getRootDirectory(course), "content"), contentId.toExternalString());
  }
}
