// Stand-in for the storage server's EntryWriteException: thrown when an entry may not or cannot be changed.
package com.bridelin.storageServer.api;

public class EntryWriteException extends StorageServerException
{
  public EntryWriteException() { super(); }
  public EntryWriteException(String message) { super(message); }
  public EntryWriteException(String message, Throwable cause) { super(message, cause); }
  public EntryWriteException(Throwable cause) { super(cause); }
}
