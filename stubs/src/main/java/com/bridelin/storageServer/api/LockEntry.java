// Stand-in for the storage server's lock entry: one lock on a file.
package com.bridelin.storageServer.api;

import java.sql.Timestamp;

public class LockEntry
{
  private final String _owner;
  private final int _type;
  private final int _depth;
  private final Timestamp _created;

  public LockEntry(String owner, int type, int depth, Timestamp created)
  {
    _owner = owner;
    _type = type;
    _depth = depth;
    _created = created;
  }

  public String getLockOwnerPrincipalID()
  {
    return _owner;
  }

  public int getLockType()
  {
    return _type;
  }

  public int getLockDepth()
  {
    return _depth;
  }

  public Timestamp getLockCreationTimestamp()
  {
    return _created;
  }
}
