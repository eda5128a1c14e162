// Stand-in for the host platform's disabled content area exception: the path lies in a content area that is switched off.
package blackboard.platform.filesystem;

public class DisabledContentAreaFileSystemException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  private final String _path;

  public DisabledContentAreaFileSystemException(String message, String path)
  {
    super(message + path);
    _path = path;
  }

  public String getPath()
  {
    return _path;
  }
}
