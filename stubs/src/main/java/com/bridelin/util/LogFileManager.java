// Stand-in for the storage server's log file manager: holds the writer its log goes to (stderr until one is set).
package com.bridelin.util;

import java.io.PrintWriter;

public class LogFileManager
{
  private static final LogFileManager INSTANCE = new LogFileManager();
  private volatile PrintWriter _writer = new PrintWriter(System.err, true);

  public static LogFileManager getInstance()
  {
    return INSTANCE;
  }

  public void setApirunPrintWriter(PrintWriter writer)
  {
    _writer = writer;
  }

  public void log(String message)
  {
    _writer.println(message);
  }
}
