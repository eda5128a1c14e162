// Stand-in for the host platform's discussion board file manager: a forum's or message's files under its course's folder ("db/<id>").
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class DiscussionBoardFileManager implements FileManager
{
  private final CourseFileManager _courseFileManager;

  public DiscussionBoardFileManager(CourseFileManager courseFileManager)
  {
    _courseFileManager = courseFileManager;
  }

  public File getRootDirectory(Id courseId, Id forumOrMessageId) throws FileSystemException
  {
    return new File(new File(_courseFileManager.getRootDirectory(courseId), "db"), forumOrMessageId.toExternalString());
  }
}
