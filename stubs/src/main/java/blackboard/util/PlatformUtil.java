// Stand-in for the host platform's operating-system utilities.
package blackboard.util;

public class PlatformUtil
{
  public static boolean osIsWindows()
  {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static String convertToForwardSlashes(String path)
  {
    return path == null ? null : path.replace('\\', '/');
  }
}
