// Stand-in for the storage server's directory size manager: sizes are computed on demand, so it only records that it runs.
package com.bridelin.fileSystem;

public class DirectorySizeManagerThread
{
  private static final DirectorySizeManagerThread INSTANCE = new DirectorySizeManagerThread();
  private volatile boolean _running;

  public static DirectorySizeManagerThread getInstance()
  {
    return INSTANCE;
  }

  public boolean isRunning() { return _running; }

  public void startRunning() { _running = true; }
}
