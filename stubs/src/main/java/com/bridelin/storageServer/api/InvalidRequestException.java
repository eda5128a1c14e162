// Stand-in for the storage server's InvalidRequestException: thrown for a request the server cannot carry out.
package com.bridelin.storageServer.api;

public class InvalidRequestException extends StorageServerException
{
  public InvalidRequestException() { super(); }
  public InvalidRequestException(String message) { super(message); }
  public InvalidRequestException(String message, Throwable cause) { super(message, cause); }
  public InvalidRequestException(Throwable cause) { super(cause); }
}
