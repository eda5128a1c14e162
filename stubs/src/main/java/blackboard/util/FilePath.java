// Stand-in for the host platform's file path helper: resolves relative links ("..", ".") against a base folder path.
package blackboard.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class FilePath
{
  private final String _basePath;

  /** @param basePath the folder that relative links start from, with "/" between names */
  public FilePath(String basePath)
  {
    _basePath = basePath == null ? "" : basePath;
  }

  /**
   * The link resolved against the base folder: "." steps dropped, each ".." removing the name
   * before it (never above the top). The result has no leading "/"; a root-relative link is
   * resolved from the top instead of the base folder.
   */
  public String resolveUpwardsDirectoryTraversal(String relativeLink)
  {
    String link = relativeLink == null ? "" : relativeLink.replace('\\', '/');
    String path = isRootRelative(link) ? link : _basePath.replace('\\', '/') + "/" + link;
    Deque<String> names = new ArrayDeque<>();
    for (String name : path.split("/"))
    {
      if (name.isEmpty() || name.equals("."))
      {
        continue;
      }
      if (name.equals(".."))
      {
        names.pollLast();
      }
      else
      {
        names.addLast(name);
      }
    }
    return String.join("/", names);
  }

  /** True for a link that starts at the top of the site ("/..."). */
  public static boolean isRootRelative(String link)
  {
    return link != null && link.startsWith("/");
  }
}

