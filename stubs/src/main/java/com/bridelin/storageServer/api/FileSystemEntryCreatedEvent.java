// Stand-in for the storage server's entry-created event: the event sent when an entry is created.
package com.bridelin.storageServer.api;

public class FileSystemEntryCreatedEvent extends FileSystemEntryEvent
{
  private final int _taskOperationType;

  public FileSystemEntryCreatedEvent(String entryId, String name, String userPrincipalId, int taskOperationType)
  {
    super(CREATED, entryId, name, userPrincipalId);
    _taskOperationType = taskOperationType;
  }

  /** The kind of operation that created the entry (1: a plain create). */
  public int getTaskOperationType()
  {
    return _taskOperationType;
  }
}
