// Stand-in for the storage server's child process: runs a local command and keeps its output.
package com.bridelin.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Exec
{
  private final String[] _command;
  private String _stdOut = "";
  private String _stdErr = "";

  Exec(String[] command)
  {
    _command = command.clone();
  }

  /** Runs the command; with wait, until it ends. Gives the exit code (0 when not waiting). */
  public int run(boolean wait) throws IOException, InterruptedException
  {
    Process p = new ProcessBuilder(_command).start();
    if (!wait)
    {
      return 0;
    }
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread t = new Thread(() -> copy(p.getErrorStream(), err));
    t.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(p.getInputStream(), out);
    int code = p.waitFor();
    t.join();
    _stdOut = new String(out.toByteArray(), StandardCharsets.UTF_8);
    _stdErr = new String(err.toByteArray(), StandardCharsets.UTF_8);
    return code;
  }

  private static void copy(InputStream in, ByteArrayOutputStream out)
  {
    byte[] buf = new byte[8192];
    int n;
    try
    {
      while ((n = in.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }
    }
    catch (IOException e)
    {
      // the stream ended with the process
    }
  }

  public String getStdOut() { return _stdOut; }
  public String getStdErr() { return _stdErr; }
}
