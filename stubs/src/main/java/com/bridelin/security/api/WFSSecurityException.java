// Stand-in for the storage server's WFSSecurityException: thrown for a failure in the security layer.
package com.bridelin.security.api;

public class WFSSecurityException extends com.bridelin.common.api.BridelinException
{
  public WFSSecurityException() { super(); }
  public WFSSecurityException(String message) { super(message); }
  public WFSSecurityException(String message, Throwable cause) { super(message, cause); }
  public WFSSecurityException(Throwable cause) { super(cause); }
}
