// Stand-in for the storage server's process factory: hands out local child processes.
package com.bridelin.exec;

public class ExecFactory
{
  private static final ExecFactory INSTANCE = new ExecFactory();

  public static ExecFactory getInstance()
  {
    return INSTANCE;
  }

  public Exec getExec(String[] command)
  {
    return new Exec(command);
  }
}
