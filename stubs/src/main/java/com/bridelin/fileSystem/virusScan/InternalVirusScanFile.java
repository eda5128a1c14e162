// Stand-in for the storage server's scan file: the stored content of a new file version, or a copy on disk.
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.VirusScanFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class InternalVirusScanFile extends VirusScanFile
{
  private final byte[] _content;
  private final String _docstoreName;
  private final long _blobId;

  /** The stored content (not on disk: the path is the entry's name). */
  public InternalVirusScanFile(String name, byte[] content, String docstoreName, long blobId)
  {
    super(name);
    _content = content;
    _docstoreName = docstoreName;
    _blobId = blobId;
  }

  private InternalVirusScanFile(File onDisk, String docstoreName, long blobId)
  {
    super(onDisk.getPath());
    _content = null;
    _docstoreName = docstoreName;
    _blobId = blobId;
  }

  public String getDocstoreName() { return _docstoreName; }
  public long getBlobID() { return _blobId; }

  @Override
  public byte[] getContent() throws IOException
  {
    return _content != null ? _content : Files.readAllBytes(toPath());
  }

  @Override
  public VirusScanFile makeFilteredCopy(File directory, String name) throws IOException
  {
    File copy = new File(directory, _blobId + "-" + new File(name).getName());
    Files.createDirectories(directory.toPath());
    Files.write(copy.toPath(), getContent());
    return new InternalVirusScanFile(copy, _docstoreName, _blobId);
  }
}
