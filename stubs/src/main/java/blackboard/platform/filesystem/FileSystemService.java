// Stand-in for the host platform's file system service: the host's folders under the home folder and the file managers of each data type.
package blackboard.platform.filesystem;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.filesystem.manager.FileManager;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.gradebook2.GradableItem;

import java.io.File;
import java.util.UUID;

public class FileSystemService
{
  private final CourseFileManager _courseFileManager = new CourseFileManager();
  private final CourseContentFileManager _contentFileManager = new CourseContentFileManager(_courseFileManager);
  private final DiscussionBoardFileManager _discussionFileManager = new DiscussionBoardFileManager(_courseFileManager);
  private final GradebookFileManager _gradebookFileManager = new GradebookFileManager(_courseFileManager);
  private final UserFileManager _userFileManager = new UserFileManager();

  FileSystemService()
  {
  }

  public File getDocsDirectory() throws FileSystemException
  {
    return ConfigurationServiceFactory.getInstance().getDocsDir();
  }

  public File getLogsDirectory() throws FileSystemException
  {
    return ConfigurationServiceFactory.getInstance().getLogsDir();
  }

  public File getLocalTempDirectory() throws FileSystemException
  {
    return ConfigurationServiceFactory.getInstance().getTempDir();
  }

  /** A new, empty folder under the local temp folder. */
  public File getUniqueLocalTempDirectory() throws FileSystemException
  {
    File dir = new File(getLocalTempDirectory(), UUID.randomUUID().toString());
    if (!dir.mkdirs() && !dir.isDirectory())
    {
      throw new FileSystemException("Cannot create temp folder " + dir);
    }
    return dir;
  }

  /** The file manager for objects of the data type; null when the host has none for it. */
  public FileManager getFileManager(DataType dataType)
  {
    if (Course.DATA_TYPE.equals(dataType))
    {
      return _courseFileManager;
    }
    if (Content.DATA_TYPE.equals(dataType))
    {
      return _contentFileManager;
    }
    if (Message.DATA_TYPE.equals(dataType))
    {
      return _discussionFileManager;
    }
    if (GradableItem.DATA_TYPE.equals(dataType))
    {
      return _gradebookFileManager;
    }
    if (User.DATA_TYPE.equals(dataType))
    {
      return _userFileManager;
    }
    return null;
  }
}
