// Stand-in for the storage server's InvalidEntryNameException: thrown for an entry name that cannot be stored.
package com.bridelin.storageServer.api;

public class InvalidEntryNameException extends StorageServerException
{
  public InvalidEntryNameException() { super(); }
  public InvalidEntryNameException(String message) { super(message); }
  public InvalidEntryNameException(String message, Throwable cause) { super(message, cause); }
  public InvalidEntryNameException(Throwable cause) { super(cause); }
}
