// Stand-in for the storage server's DuplicateEntryException: thrown when an entry of that name already exists.
package com.bridelin.storageServer.api;

public class DuplicateEntryException extends StorageServerException
{
  public DuplicateEntryException() { super(); }
  public DuplicateEntryException(String message) { super(message); }
  public DuplicateEntryException(String message, Throwable cause) { super(message, cause); }
  public DuplicateEntryException(Throwable cause) { super(cause); }
}
