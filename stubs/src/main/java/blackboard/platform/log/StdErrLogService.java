// Stand-in for the host platform's log service: writes to stderr; the system property bb.log.verbosity sets the level (INFORMATION by default).
package blackboard.platform.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StdErrLogService implements LogService
{
  public static final String VERBOSITY_PROPERTY = "bb.log.verbosity";

  private final Verbosity _level;

  public StdErrLogService()
  {
    Verbosity level = Verbosity.INFORMATION;
    String configured = System.getProperty(VERBOSITY_PROPERTY);
    if (configured != null)
    {
      try
      {
        level = Verbosity.valueOf(configured.trim().toUpperCase());
      }
      catch (IllegalArgumentException e)
      {
        // unknown level name: keep the default
      }
    }
    _level = level;
  }

  private boolean isEnabled(Verbosity verbosity)
  {
    return verbosity.ordinal() <= _level.ordinal();
  }

  @Override
  public LogService getDefaultLog()
  {
    return this;
  }

  @Override
  public boolean isDebugEnabled()
  {
    return isEnabled(Verbosity.DEBUG);
  }

  @Override
  public void log(String message, Verbosity verbosity)
  {
    log(message, null, verbosity);
  }

  @Override
  public void log(String message, Throwable error, Verbosity verbosity)
  {
    if (!isEnabled(verbosity))
    {
      return;
    }
    PrintStream err = System.err;
    synchronized (err)
    {
      err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + verbosity + " ["
                  + Thread.currentThread().getName() + "] " + message);
      if (error != null)
      {
        error.printStackTrace(err);
      }
    }
  }

  @Override
  public void logDebug(String message)
  {
    log(message, null, Verbosity.DEBUG);
  }

  @Override
  public void logDebug(String message, Throwable error)
  {
    log(message, error, Verbosity.DEBUG);
  }

  @Override
  public void logInfo(String message)
  {
    log(message, null, Verbosity.INFORMATION);
  }

  @Override
  public void logInfo(String message, Throwable error)
  {
    log(message, error, Verbosity.INFORMATION);
  }

  @Override
  public void logWarning(String message)
  {
    log(message, null, Verbosity.WARNING);
  }

  @Override
  public void logWarning(String message, Throwable error)
  {
    log(message, error, Verbosity.WARNING);
  }

  @Override
  public void logError(String message)
  {
    log(message, null, Verbosity.ERROR);
  }

  @Override
  public void logError(String message, Throwable error)
  {
    log(message, error, Verbosity.ERROR);
  }

  @Override
  public void logRecurringError(String message, Throwable error)
  {
    log(message, error, Verbosity.ERROR);
  }
}
