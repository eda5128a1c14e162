// Stand-in for the storage server's entry event: what happened to which entry, when and by whom.
package com.bridelin.storageServer.api;

import java.util.Date;

/**
 * The event date is set when the object is built, not passed in.
 */
public class FileSystemEntryEvent
{
  public static final int CREATED = 1;
  public static final int UPDATED = 2;
  public static final int DELETED = 3;

  private final int _type;
  private final String _entryId;
  private final String _name;
  private final String _userPrincipalId;
  private final Date _date = new Date();

  public FileSystemEntryEvent(int type, String entryId, String name, String userPrincipalId)
  {
    _type = type;
    _entryId = entryId;
    _name = name;
    _userPrincipalId = userPrincipalId;
  }

  public int getEventType() { return _type; }
  public String getEntryID() { return _entryId; }
  public String getFileSystemEntryName() { return _name; }
  public String getEventUserPrincipalID() { return _userPrincipalId; }
  public Date getEventDate() { return _date; }
}
