package blackboard.cms.filesystem;

import blackboard.platform.contentsystem.data.SimpleCSItem;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

/**
 * One item of an artifact listing: the display values of a stored artifact file and the file
 * itself.
 */
public class CSItem extends SimpleCSItem
{
  private final String _name;
  private final String _path;
  private final String _id;
  private final String _authors;
  private final String _size;
  private final String _artifactType;
  private final FileSystemFile _file;

  public CSItem(String name, String path, String id, String authors, String size, String artifactType,
                FileSystemFile file)
  {
    _name = name;
    _path = path;
    _id = id;
    _authors = authors;
    _size = size;
    _artifactType = artifactType;
    _file = file;
  }

  /**
   * For an entry found by a search; an entry that is not a file is kept as no file.
   */
  public CSItem(String name, String path, String id, String authors, String size, String artifactType,
                FileSystemEntry entry)
  {
    this(name, path, id, authors, size, artifactType, entry instanceof FileSystemFile ? (FileSystemFile) entry : null);
  }

  public String getName()
  {
    return _name;
  }

  public String getPath()
  {
    return _path;
  }

  public String getId()
  {
    return _id;
  }

  public String getAuthors()
  {
    return _authors;
  }

  public String getSize()
  {
    return _size;
  }

  public String getArtifactType()
  {
    return _artifactType;
  }

  public FileSystemFile getFileSystemFile()
  {
    return _file;
  }
}
