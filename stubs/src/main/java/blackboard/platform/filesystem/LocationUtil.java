// Stand-in for the host platform's location helper: the part of a file's path after a given folder (e.g. a course id).
package blackboard.platform.filesystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LocationUtil
{
  private LocationUtil()
  {
  }

  /** The path of the file below the folder named anchor ("/a/ABC/x/y.txt", "ABC" gives "x/y.txt"). */
  public static String getRelativeLink(String anchor, File file)
  {
    return getRelativeLink(anchor, file, false, false);
  }

  /**
   * As {@link #getRelativeLink(String, File)}; with parentOnly the file's own name is left out, with
   * encode each part is URL-encoded.
   */
  public static String getRelativeLink(String anchor, File file, boolean parentOnly, boolean encode)
  {
    String path = file.getPath().replace('\\', '/');
    String a = anchor == null ? "" : anchor.replace('\\', '/');
    while (a.startsWith("/"))
    {
      a = a.substring(1);
    }
    while (a.endsWith("/"))
    {
      a = a.substring(0, a.length() - 1);
    }
    String rest = path;
    if (!a.isEmpty())
    {
      String marker = "/" + a + "/";
      String p = path.startsWith("/") ? path : "/" + path;
      int idx = p.indexOf(marker);
      if (idx >= 0)
      {
        rest = p.substring(idx + marker.length());
      }
      else if (p.endsWith("/" + a))
      {
        rest = "";
      }
    }
    while (rest.startsWith("/"))
    {
      rest = rest.substring(1);
    }
    if (parentOnly)
    {
      int slash = rest.lastIndexOf('/');
      rest = slash < 0 ? "" : rest.substring(0, slash);
    }
    if (encode && !rest.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      for (String part : rest.split("/", -1))
      {
        if (sb.length() > 0)
        {
          sb.append('/');
        }
        try
        {
          sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        catch (UnsupportedEncodingException e)
        {
          throw new IllegalStateException(e);
        }
      }
      rest = sb.toString();
    }
    return rest;
  }
}
