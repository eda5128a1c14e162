// Stand-in for the host platform's file system service factory: hands out the one file system service.
package blackboard.platform.filesystem;

public final class FileSystemServiceFactory
{
  private static final FileSystemService INSTANCE = new FileSystemService();

  private FileSystemServiceFactory()
  {
  }

  public static FileSystemService getInstance()
  {
    return INSTANCE;
  }
}
