/*
 * Moves a course's archive and export files out of its local course directory into the content
 * system's private area, then removes the emptied folders. migrate loads the course and runs a
 * fresh mover through execute, whose moveFiles hook scans the public "archive" folder and then the
 * private "archives" folder. Text log files become documents under an internal_logs location,
 * while zip and imscc files are copied to private resources.
 */
package blackboard.cms.mover;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

public class CourseArchiveFileMover extends FileMover
{
  public void migrate(Id courseId)
  {
    try
    {
      // Load the course, ignoring its row status
      Course course = ((CourseDbLoaderEx)CourseDbLoaderEx.Default.getInstance()).loadByIdIgnoreRowStatus(courseId);

      // A new mover does the work, so state on the instance that called migrate is not used; the
      // course was loaded ignoring row status, so its row status does not stop the move.
      CourseArchiveFileMover mover = new CourseArchiveFileMover();

      mover.execute(null, course, null, null);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to move course archives for " + courseId.toExternalString(), e);
    }
  }

  @Override
  protected void moveFiles() throws Exception
  {
    moveArchiveFolder(getPublicCourseArchiveDir());
    moveArchiveFolder(getPrivateCourseArchivesDir());
  }

  private void moveArchiveFolder(File courseArchiveDir)
  {
    // A missing folder, or a path that is a plain file, is skipped without logging.
    if(!courseArchiveDir.isDirectory())
    {
      return;
    }

    PrivateDocumentManager privDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    // The suffix match is case-sensitive, so a file named "EXPORT.ZIP" is left where it is.
    File[] archiveAndExportFiles = courseArchiveDir.listFiles(
        file -> file.getName().endsWith(".zip") || file.getName().endsWith(".imscc") || file.getName().endsWith(".txt"));

    File internalLogDir = new File(getCourseDir(), "internal_logs");

    for (File fileToMove : archiveAndExportFiles) {
      try {
        if(".txt".equals(FileUtil.getFileExtension(fileToMove.getName())))
        {
          String location = LocationUtil.getRelativeLink(_course.getCourseId(), internalLogDir);
          try (FileInputStream logStream = new FileInputStream(fileToMove))
          {
            // Replace overwrites any log document of the same name already stored at that
            // location.
            privDocMgr.createFile(_course, location, fileToMove.getName(), logStream, IDocumentManager.DuplicateFileHandling.Replace, null);
          }
        }
        else
        {
          privDocMgr.copyToPrivateResources(_course, getCourseDir(), fileToMove);
        }
        // The local delete runs only after the copy returned; if the copy throws, the file stays
        // in place and only this file is logged.
        fileToMove.delete();
      }
      catch(Exception ex)
      {
        logError(ex, "error.move.coursearchives.allfiles.msg", fileToMove.getName());
      }
    }

    // This runs after the loop, so each folder is removed only if it ended up empty.
    deleteEmptyDirectories(courseArchiveDir);
    deleteEmptyDirectories(internalLogDir);
  }

  private File getPublicCourseArchiveDir()
  {
    return new File(getCourseDir(), "archive");
  }

  private File getPrivateCourseArchivesDir()
  {
    return new File(getCourseDir(), "archives");
  }
}
