// Stand-in for the storage server's EntryReadException: thrown when an entry may not or cannot be read.
package com.bridelin.storageServer.api;

public class EntryReadException extends StorageServerException
{
  public EntryReadException() { super(); }
  public EntryReadException(String message) { super(message); }
  public EntryReadException(String message, Throwable cause) { super(message, cause); }
  public EntryReadException(Throwable cause) { super(cause); }
}
