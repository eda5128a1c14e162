// Stand-in for the host platform's log service factory: hands out the one stderr log.
package blackboard.platform.log;

public final class LogServiceFactory
{
  private static final LogService INSTANCE = new StdErrLogService();

  private LogServiceFactory()
  {
  }

  public static LogService getInstance()
  {
    return INSTANCE;
  }
}
