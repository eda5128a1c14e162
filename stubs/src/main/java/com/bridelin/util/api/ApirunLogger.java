// Stand-in for the storage server's tool logger: writes tool messages to stderr.
package com.bridelin.util.api;

public class ApirunLogger
{
  private static final ApirunLogger CONSOLE = new ApirunLogger();

  public static ApirunLogger getLoggerToConsole()
  {
    return CONSOLE;
  }

  public void log(String message)
  {
    System.err.println(message);
  }
}
