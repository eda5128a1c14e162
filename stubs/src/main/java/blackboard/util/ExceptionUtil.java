// Stand-in for the host platform's exception utilities: rethrows ThreadDeath, finds root causes (commons-lang does the work).
package blackboard.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionUtil
{
  private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<String, Long>();

  /** Logs the message at most once per interval (in seconds); repeats within the interval are dropped. */
  public static void logRecurringException(String message, Throwable t, LogService.Verbosity verbosity, long intervalSeconds)
  {
    long now = System.currentTimeMillis();
    Long last = LAST_LOGGED.get(message);
    if (last != null && now - last < intervalSeconds * 1000L)
    {
      return;
    }
    LAST_LOGGED.put(message, now);
    LogServiceFactory.getInstance().log(message, t, verbosity);
  }

  /**
   * As {@link #logRecurringException(String, Throwable, LogService.Verbosity, long)}; with
   * debugRepeats set, the repeats within the interval are logged at debug level rather than dropped.
   */
  public static void logRecurringException(String message, Throwable t, LogService.Verbosity verbosity, long intervalSeconds,
                                           boolean debugRepeats)
  {
    Long last = LAST_LOGGED.get(message);
    if (debugRepeats && last != null && System.currentTimeMillis() - last < intervalSeconds * 1000L)
    {
      LogServiceFactory.getInstance().logDebug(message, t);
      return;
    }
    logRecurringException(message, t, verbosity, intervalSeconds);
  }

  /** Rethrows a ThreadDeath (or a VirtualMachineError) so that catch-all handlers never swallow it. */
  @SuppressWarnings("removal")
  public static void checkForThreadDeath(Throwable t)
  {
    if (t instanceof ThreadDeath)
    {
      throw (ThreadDeath) t;
    }
    if (t instanceof VirtualMachineError)
    {
      throw (VirtualMachineError) t;
    }
  }

  public static Throwable getRootCause(Throwable t)
  {
    Throwable root = ExceptionUtils.getRootCause(t);
    return root == null ? t : root;
  }

  public static String getStackTrace(Throwable t)
  {
    return ExceptionUtils.getStackTrace(t);
  }
}
