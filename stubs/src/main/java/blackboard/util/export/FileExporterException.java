// Stand-in for the host platform's FileExporterException: a failed export of files, with the kind of failure.
package blackboard.util.export;

public class FileExporterException extends Exception
{
  /** The kind of failure, so callers can tell an existing file apart from other failures. */
  public enum Type
  {
    General, DuplicateFile
  }

  private final Type _type;

  public FileExporterException(String msg)
  {
    super(msg);
    _type = Type.General;
  }

  public FileExporterException(Throwable cause)
  {
    super(cause);
    _type = Type.General;
  }

  public FileExporterException(String msg, Throwable cause)
  {
    super(msg, cause);
    _type = Type.General;
  }

  public FileExporterException(Type type, String msg, Throwable cause)
  {
    super(msg, cause);
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }
}
