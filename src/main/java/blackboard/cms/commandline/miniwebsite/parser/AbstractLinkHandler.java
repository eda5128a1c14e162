package blackboard.cms.commandline.miniwebsite.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the link handlers: knows the folder of the page being parsed, so it can turn the path of
 * a linked entry into a link relative to that page.
 */
public abstract class AbstractLinkHandler implements LinkHandler
{
  protected final FilePathResolver _filePathResolver;

  protected AbstractLinkHandler(String folderPathOfParentFile)
  {
    _filePathResolver = new FilePathResolver(folderPathOfParentFile);
  }

  /**
   * Turns absolute content-system paths into paths relative to one folder.
   */
  public static class FilePathResolver
  {
    private final String _baseFolder;

    public FilePathResolver(String baseFolder)
    {
      _baseFolder = baseFolder == null ? "" : baseFolder;
    }

    /**
     * For the folder "/courses/C1/site", "/courses/C1/site/img/a.png" gives "img/a.png" and
     * "/courses/C1/other/b.html" gives "../other/b.html".
     */
    public String convertToRelativePath(String absolutePath)
    {
      List<String> base = segments(_baseFolder);
      List<String> target = segments(absolutePath);
      int common = 0;
      while (common < base.size() && common < target.size() - 1 && base.get(common).equals(target.get(common)))
      {
        common++;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = common; i < base.size(); i++)
      {
        sb.append("../");
      }
      for (int i = common; i < target.size(); i++)
      {
        sb.append(target.get(i));
        if (i < target.size() - 1)
        {
          sb.append('/');
        }
      }
      return sb.toString();
    }

    private static List<String> segments(String path)
    {
      List<String> result = new ArrayList<String>();
      if (path != null)
      {
        for (String segment : path.split("/"))
        {
          if (segment.length() > 0)
          {
            result.add(segment);
          }
        }
      }
      return result;
    }
  }
}
