// Stand-in for the storage server's EntryDeleteException: thrown when an entry may not be deleted or moved.
package com.bridelin.storageServer.api;

public class EntryDeleteException extends StorageServerException
{
  public EntryDeleteException() { super(); }
  public EntryDeleteException(String message) { super(message); }
  public EntryDeleteException(String message, Throwable cause) { super(message, cause); }
  public EntryDeleteException(Throwable cause) { super(cause); }
}
