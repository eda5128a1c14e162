// Stand-in for the storage server's reindexing log: writes to stderr, or to the named file.
package com.bridelin.storageServer.search.content.index;

import com.bridelin.storageServer.api.search.logger.ReindexingLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileIndexLogger implements ReindexingLogger
{
  private final String _fileName;

  private FileIndexLogger(String fileName)
  {
    _fileName = fileName;
  }

  public static ReindexingLogger getLogger(String fileName)
  {
    return new FileIndexLogger(fileName);
  }

  @Override
  public synchronized void log(String message)
  {
    if (_fileName == null)
    {
      System.err.println("storage reindex: " + message);
      return;
    }
    try (PrintWriter w = new PrintWriter(new FileWriter(_fileName, true)))
    {
      w.println(message);
    }
    catch (IOException e)
    {
      System.err.println("storage reindex: " + message);
    }
  }
}
