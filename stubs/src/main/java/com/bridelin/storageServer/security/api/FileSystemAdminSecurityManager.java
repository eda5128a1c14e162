// Stand-in for the storage server's administrator security manager: skips every check.
package com.bridelin.storageServer.security.api;

import com.bridelin.security.api.Principal;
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
  protected boolean check(FileSystemEntry entry, Principal principal, int right)
  {
    return true;
  }

  @Override
  public boolean isEntryUnlocked(FileSystemEntry entry)
  {
    return true;
  }
}
