// Stand-in for the host platform's submission file location helper: the disk folder of an attempt's submitted files.
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;

public final class SubmissionAttemptFileLocationUtil
{
  private SubmissionAttemptFileLocationUtil()
  {
  }

  /** "<course folder>/attempts/<attempt id>" (the same for every file of the attempt). */
  public static File getAttemptDirectory(Id courseId, Id attemptId, String fileName) throws FileSystemException
  {
    return new File(new File(new CourseFileManager().getRootDirectory(courseId), "attempts"), attemptId.toExternalString());
  }
}
