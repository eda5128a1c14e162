// Stand-in for the host platform's content file helper: names the folder that an unpacked package file of a content item lies in.
package blackboard.platform.content;

import blackboard.data.content.ContentFile;

import java.io.File;

public final class ContentFileHelper
{
  public static final String PACKAGE_DIR_SUFFIX = "_pkg";

  private ContentFileHelper()
  {
  }

  /** The package folder's name for a package file: the file name with "_pkg" appended. */
  public static String createPackageDirName(String fileName)
  {
    return fileName + PACKAGE_DIR_SUFFIX;
  }

  /** The package folder's name of the content file inside the content folder. */
  public static String findPackageDirName(File contentDir, ContentFile contentFile)
  {
    return createPackageDirName(new File(contentFile.getName()).getName());
  }
}
