// Stand-in for the storage server's content parser base class: the file to parse and a copy of its content on disk
// under the parse download location.
package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;

import java.io.IOException;
import java.nio.file.Files;

public abstract class ContentParserBase implements ContentParser
{
  private final FileSystemFile _file;
  private java.io.File _local;

  protected ContentParserBase(FileSystemFile file)
  {
    _file = file;
  }

  public FileSystemFile getFileSystemFile()
  {
    return _file;
  }

  /** Path of a local copy of the file's content (written on first use). */
  public String getFile() throws IOException
  {
    if (_local == null)
    {
      java.io.File dir = new java.io.File(Parameters.getParseDownloadLocation());
      dir.mkdirs();
      java.io.File local = java.io.File.createTempFile("parse", "-" + new java.io.File(_file.getName()).getName(), dir);
      try
      {
        Files.write(local.toPath(), ((File)_file).getContentBytes());
      }
      catch (BridelinException e)
      {
        throw new IOException(e.getMessage(), e);
      }
      local.deleteOnExit();
      _local = local;
    }
    return _local.getAbsolutePath();
  }

  @Override
  public abstract java.io.Reader parse() throws IOException;
}
