// Stand-in for the storage server's StorageServerException: the storage API's general exception.
package com.bridelin.storageServer.api;

/**
 * The constructor taking a Context ignores that Context.
 */
public class StorageServerException extends com.bridelin.common.api.BridelinException
{
  public StorageServerException() { super(); }
  public StorageServerException(String message) { super(message); }
  public StorageServerException(String message, Throwable cause) { super(message, cause); }
  public StorageServerException(Throwable cause) { super(cause); }
  public StorageServerException(String message, Exception cause, com.bridelin.security.api.Context ctx) { super(message, cause); }
}
