// Stand-in for the host platform's security event: a security-relevant happening with its code, message, file and exception.
package blackboard.platform.security.event;

import blackboard.platform.security.event.codes.SecurityEventCode;

public class SecurityEvent
{
  private final SecurityEventCode _code;
  private final String _message;
  private final String _type;
  private String _fileName;
  private Throwable _exception;

  public SecurityEvent(SecurityEventCode code, String message, String type)
  {
    _code = code;
    _message = message;
    _type = type;
  }

  public SecurityEventCode getCode()
  {
    return _code;
  }

  public String getMessage()
  {
    return _message;
  }

  public String getType()
  {
    return _type;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String fileName)
  {
    _fileName = fileName;
  }

  public Throwable getException()
  {
    return _exception;
  }

  public void setException(Throwable exception)
  {
    _exception = exception;
  }
}
