// Stand-in for the host platform's grade book file manager: an attempt's files under its course's folder ("gradebook/<attempt id>/<file type>").
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class GradebookFileManager implements FileManager
{
  private final CourseFileManager _courseFileManager;

  public GradebookFileManager(CourseFileManager courseFileManager)
  {
    _courseFileManager = courseFileManager;
  }

  public File getAttemptDirectory(Id courseId, Id attemptId, Object fileType, Object file) throws FileSystemException
  {
    File dir = new File(new File(_courseFileManager.getRootDirectory(courseId), "gradebook"), attemptId.toExternalString());
    return fileType == null ? dir : new File(dir, String.valueOf(fileType));
  }
}
