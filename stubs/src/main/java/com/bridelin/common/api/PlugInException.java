// Stand-in for the storage server's PlugInException: thrown by or for a plug-in (principal classes, scanners, parsers).
package com.bridelin.common.api;

public class PlugInException extends BridelinException
{
  public PlugInException() { super(); }
  public PlugInException(String message) { super(message); }
  public PlugInException(String message, Throwable cause) { super(message, cause); }
  public PlugInException(Throwable cause) { super(cause); }
}
