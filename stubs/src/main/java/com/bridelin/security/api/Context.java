// Stand-in for the storage server's context: the user, security manager and open changes of one unit of work.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.util.Properties;

/**
 * Declares one unit of work's user and properties, its commit, rollback and abort, and entry right
 * checks, most with an overload taking a principal.
 */
public interface Context
{
  UserBase getContextUser();

  Properties getProperties();

  void commitContext() throws StorageServerException;

  void rollbackContext() throws StorageServerException;

  void abortTransaction(Exception e);

  boolean isDirty();

  FileSystemSecurityManager6 getContextFileSystemSecurityManager6();

  void setFileSystemSecurityManager6(FileSystemSecurityManager6 secMgr);

  boolean isAdminSecurityManager() throws BridelinException;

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
