// Stand-in for the storage server's EntryLockedException: thrown when an entry is locked by another principal.
package com.bridelin.storageServer.api;

public class EntryLockedException extends StorageServerException
{
  public EntryLockedException() { super(); }
  public EntryLockedException(String message) { super(message); }
  public EntryLockedException(String message, Throwable cause) { super(message, cause); }
  public EntryLockedException(Throwable cause) { super(cause); }
}
