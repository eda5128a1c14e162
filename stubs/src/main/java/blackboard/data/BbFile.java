// Stand-in for the host platform's file reference: a path (local file or content-system location) and a name.
package blackboard.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BbFile
{
  public static final BbFile UNSET_FILE = new BbFile("");

  private String _path;
  private String _filename;

  public BbFile(String path)
  {
    _path = path;
  }

  public BbFile(String path, String filename)
  {
    _path = path;
    _filename = filename;
  }

  public BbFile(File file)
  {
    this(file.getPath(), file.getName());
  }

  public String getPath()
  {
    return _path;
  }

  public void setPath(String path)
  {
    _path = path;
  }

  public String getFilename()
  {
    return _filename;
  }

  public void setFilename(String filename)
  {
    _filename = filename;
  }

  /** A file is local when its path names a file on this machine's disk. */
  public boolean isLocal()
  {
    return _path != null && !_path.isEmpty() && new File(_path).isFile();
  }

  public InputStream getContents() throws IOException
  {
    return new FileInputStream(_path);
  }

  @Override
  public String toString()
  {
    return _path;
  }
}
