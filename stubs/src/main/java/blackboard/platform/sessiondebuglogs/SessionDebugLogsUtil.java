// Stand-in for the host platform's session debug log helper: where users' session debug logs lie in the content system.
package blackboard.platform.sessiondebuglogs;

public final class SessionDebugLogsUtil
{
  public static final String SESSION_DEBUG_LOGS_ROOT = "/internal/sessionDebugLogs";

  private SessionDebugLogsUtil()
  {
  }
}
