// Stand-in for the storage server's log writer: appends lines to a log file.
package com.bridelin.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogPrintWriterWrapper extends PrintWriter
{
  public LogPrintWriterWrapper(File file, int maxFiles, long maxSize, String encoding) throws IOException
  {
    super(new FileWriter(file, true), true);
  }
}
