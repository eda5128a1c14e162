// Stand-in for the host platform's log service contract: messages by verbosity.
package blackboard.platform.log;

public interface LogService
{
  enum Verbosity
  {
    FATAL, ERROR, WARNING, INFORMATION, DEBUG
  }

  LogService getDefaultLog();

  boolean isDebugEnabled();

  void log(String message, Verbosity verbosity);

  void log(String message, Throwable error, Verbosity verbosity);

  void logDebug(String message);

  void logDebug(String message, Throwable error);

  /** Builds and logs the message only where debug logging is on. */
  default void logDebug(java.util.function.Supplier<String> message)
  {
    if (isDebugEnabled())
    {
      logDebug(message.get());
    }
  }

  void logInfo(String message);

  void logInfo(String message, Throwable error);

  void logWarning(String message);

  void logWarning(String message, Throwable error);

  void logError(String message);

  void logError(String message, Throwable error);

  void logRecurringError(String message, Throwable error);
}
