// Stand-in for the storage server's scan file: the content handed to a virus scanner, as a file.
package com.bridelin.common.api;

import java.io.File;
import java.io.IOException;

public abstract class VirusScanFile extends File
{
  protected VirusScanFile(String path)
  {
    super(path);
  }

  /** The bytes to scan. */
  public abstract byte[] getContent() throws IOException;

  /** Writes a copy of the content into a directory, for a scanner that changes it. */
  public abstract VirusScanFile makeFilteredCopy(File directory, String name) throws IOException;
}
