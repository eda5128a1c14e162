// Stand-in for the storage server's administrator security manager: skips the accessing user's checks, not a named principal's.
package com.bridelin.storageServer.security.api;

import com.bridelin.storageServer.api.FileSystemEntry;

public class FileSystemAdminSecurityManager extends FileSystemStandardSecurityManager
{
  private static final FileSystemAdminSecurityManager INSTANCE = new FileSystemAdminSecurityManager();

  protected FileSystemAdminSecurityManager()
  {
  }

  public static FileSystemStandardSecurityManager getInstance()
  {
    return INSTANCE;
  }

  @Override
  public boolean isEntryReadable(FileSystemEntry entry)
  {
    return true;
  }

  @Override
  public boolean isEntryWriteable(FileSystemEntry entry)
  {
    return true;
  }

  @Override
  public boolean isEntryDeleteable(FileSystemEntry entry)
  {
    return true;
  }

  @Override
  public boolean isEntryPermissionable(FileSystemEntry entry)
  {
    return true;
  }

  @Override
  public boolean isEntryUnlocked(FileSystemEntry entry)
  {
    return true;
  }
}
