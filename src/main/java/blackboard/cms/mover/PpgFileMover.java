package blackboard.cms.mover;

import blackboard.util.FileUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;

/**
 * Implements FileMoverIF to move PPG conversion files
 */
public class PpgFileMover extends FileMover
{
  private static final String SCORM_PACKAGE_SUBFOLDER = "Imported_Resources/SCORM";
  private static final String PPG_CC_DIR = "ppg/cc";

  /**
   * Same value as PPG_CC_OUTPUT_FOLDER, so source and output paths are both "ppg/cc".
   */
  @VisibleForTesting
  public static final String PPG_CC_SOURCE_DIR = PPG_CC_DIR;

  protected static final String PPG_CC_OUTPUT_FOLDER = PPG_CC_DIR;

  private File _scormDir;

  @Override
  protected void moveFiles() throws Exception
  {
    // This exact SCORM folder is left on disk and never moved.
    _scormDir = new File(getPpgCourseConversionDir(), SCORM_PACKAGE_SUBFOLDER);
    movePpgFiles(getPpgCourseConversionDir(), "");
  }

  private void movePpgFiles(File ppgDir, String csSubDir) throws Exception
  {
    // A missing or non-directory path is a no-op.
    if (!ppgDir.isDirectory())
    {
      return;
    }

    String decodedName;
    for (File fileToCopy : ppgDir.listFiles())
    {
      try
      {
        if (!fileToCopy.equals(_scormDir))
        {
          // An empty directory falls to the else branch and is handed to moveFileToPublicFolder
          // like a file.
          if (fileToCopy.isDirectory() && !FileUtil.isDirectoryEmpty(fileToCopy))
          {
            decodedName = FileUtil.decodeFileName(fileToCopy.getName());
            // csSubDir grows with a leading slash: "" at the top, then "/a", then "/a/b".
            movePpgFiles(fileToCopy, csSubDir + "/" + decodedName);
          }
          else
          {
            // Top-level files target "ppg/cc/"; files in "a" target "ppg/cc/" + "/a".
            moveFileToPublicFolder(fileToCopy, PPG_CC_OUTPUT_FOLDER + "/" + csSubDir);
          }
        }
      }
      catch (Exception ex)
      {
        // Errors are logged per file and the loop continues with the next entry.
        logError(ex, "error.move.ppg.allfiles.msg", fileToCopy.getName());
      }
    }
    // After all files in a directory have been moved, we need to delete the directory
    // We use deleteEmptyDirectory instead of delete because that will only delete the
    // directory if it is empty. However, if a file was not moved for some reason it
    // will remain where it was (e.g. under "SCORM" directory) and not be moved to the CS
    deleteEmptyDirectories(ppgDir);
  }
}
