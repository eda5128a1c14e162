// Stand-in for the storage server's security manager interface: decides what a principal may do with an entry.
package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.FileSystemEntry;

public interface FileSystemSecurityManager6
{
  boolean isEntryReadable(FileSystemEntry entry) throws BridelinException;

  boolean isEntryReadable(FileSystemEntry entry, Principal principal) throws BridelinException;

  boolean isEntryWriteable(FileSystemEntry entry) throws BridelinException;

  boolean isEntryWriteable(FileSystemEntry entry, Principal principal) throws BridelinException;

  boolean isEntryDeleteable(FileSystemEntry entry) throws BridelinException;

  boolean isEntryDeleteable(FileSystemEntry entry, Principal principal) throws BridelinException;

  boolean isEntryPermissionable(FileSystemEntry entry) throws BridelinException;

  boolean isEntryPermissionable(FileSystemEntry entry, Principal principal) throws BridelinException;

  boolean isEntryOwner(FileSystemEntry entry) throws BridelinException;

  boolean isEntryUnlocked(FileSystemEntry entry) throws BridelinException;
}
