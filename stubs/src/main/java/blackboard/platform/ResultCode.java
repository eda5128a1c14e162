// Stand-in for the host platform's application result code: how an application's run ended.
package blackboard.platform;

public enum ResultCode
{
  SUCCESS(0), FAILURE(1);

  private final int _exitCode;

  ResultCode(int exitCode)
  {
    _exitCode = exitCode;
  }

  public int getExitCode()
  {
    return _exitCode;
  }
}
