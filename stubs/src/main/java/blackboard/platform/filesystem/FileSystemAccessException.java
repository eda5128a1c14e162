// Stand-in for the host platform's file system access exception: the user may not read or write the entry.
package blackboard.platform.filesystem;

public class FileSystemAccessException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  public enum Type
  {
    READ, WRITE, DELETE, MANAGE
  }

  private final Type _type;

  public FileSystemAccessException(String message, Type type)
  {
    super(message);
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }
}
