// Stand-in for the host platform's ContentUtil: file type descriptions and checks on content files.
package blackboard.text.content;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.util.StringUtil;

public class ContentUtil
{
  /** Extensions of files that a browser renders as HTML, with their scripts. */
  private static final List<String> HTML_EXTENSIONS = Arrays.asList("html", "htm", "xhtml", "xht", "shtml");

  /**
   * A short description of the file's type: "Folder" for a folder, else the upper-case extension and "File"
   * ("PDF File"), else the MIME type, else "File".
   */
  public static String getFileTypeDescription(String name, String mimeType, boolean isFolder)
  {
    if (isFolder)
    {
      return "Folder";
    }
    String ext = name == null ? "" : FilenameUtils.getExtension(name);
    if (StringUtil.notEmpty(ext))
    {
      return ext.toUpperCase() + " File";
    }
    return StringUtil.notEmpty(mimeType) ? mimeType : "File";
  }

  /** True when the file name has an HTML extension. */
  public static boolean isUnsafeHtml(String fileName)
  {
    return fileName != null && HTML_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  /** The content-system id URL of a content file kept in the content system; null for a file on local disk. */
  public static String getContentFileUrl(HttpServletRequest request, Content content, ContentFile contentFile)
  {
    if (contentFile == null || contentFile.getStorageType() != AbstractContentFile.StorageType.CS)
    {
      return null;
    }
    return contentFile.getName();
  }
}
