// Stand-in for the host platform's accessibility-checker integration: not installed, so it is never available.
package blackboard.util;

public class AllyUtilCore
{
  public static boolean isAllyIntegrationAvailable()
  {
    return false;
  }

  public static String getAllyScoreIndicatorElement(String xid)
  {
    return "";
  }

  public static void addXidReferenceForAx(String contentId, String xid)
  {
  }
}
