// Stand-in for the storage server's AuthenticationException: thrown when a request cannot be authenticated.
package com.bridelin.security.api;

public class AuthenticationException extends com.bridelin.common.api.BridelinException
{
  public AuthenticationException() { super(); }
  public AuthenticationException(String message) { super(message); }
  public AuthenticationException(String message, Throwable cause) { super(message, cause); }
  public AuthenticationException(Throwable cause) { super(cause); }
}
