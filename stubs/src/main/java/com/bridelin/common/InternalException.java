// Stand-in for the storage server's InternalException: thrown for an internal failure such as a database connection that cannot be opened.
package com.bridelin.common;

public class InternalException extends com.bridelin.common.api.BridelinException
{
  public InternalException() { super(); }
  public InternalException(String message) { super(message); }
  public InternalException(String message, Throwable cause) { super(message, cause); }
  public InternalException(Throwable cause) { super(cause); }
}
