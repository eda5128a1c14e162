// Stand-in for the storage server's DASL result set: the matching entries, one at a time.
package com.bridelin.webdav.dasl.api;

import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.List;

public class DaslResultSet
{
  private final List<FileSystemEntry> _entries;
  private final boolean _moreRows;
  private int _pos = -1;

  DaslResultSet(List<FileSystemEntry> entries, boolean moreRows)
  {
    _entries = entries;
    _moreRows = moreRows;
  }

  public boolean nextEntry()
  {
    _pos++;
    return _pos < _entries.size();
  }

  public FileSystemEntry getCurrentEntry()
  {
    return _entries.get(_pos);
  }

  /** Whether the limit cut off further matches. */
  public boolean doMoreRowsExist()
  {
    return _moreRows;
  }
}
