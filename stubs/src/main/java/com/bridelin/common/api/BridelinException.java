// Stand-in for the storage server's base exception: every storage API exception, with an id for logs.
package com.bridelin.common.api;

public class BridelinException extends Exception
{
  private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong();
  private final String _exceptionId = "XY-" + NEXT_ID.incrementAndGet();

  /** An id that names this exception in logs. */
  public String getExceptionID()
  {
    return _exceptionId;
  }

  public BridelinException() { super(); }
  public BridelinException(String message) { super(message); }
  public BridelinException(String message, Throwable cause) { super(message, cause); }
  public BridelinException(Throwable cause) { super(cause); }
}
