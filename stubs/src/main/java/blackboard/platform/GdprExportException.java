// Stand-in for the host platform's personal-data export exception: an exporter's failure.
package blackboard.platform;

public class GdprExportException extends Exception
{
  private static final long serialVersionUID = 1L;

  public GdprExportException(String message)
  {
    super(message);
  }

  public GdprExportException(Throwable cause)
  {
    super(cause);
  }

  public GdprExportException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
