// Stand-in for the storage server's directory interface: children, quota, trashcan and inherited rights.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/**
 * Declares signatures only; getDirectoryQuota and getTrashcanPath are the two methods here
 * declared without BridelinException.
 */
public interface FileSystemDirectory extends FileSystemEntry
{
  enum FileTypeFilter
  {
    SEARCH_ALL, SEARCH_DIRECTORIES_ONLY, SEARCH_FILES_ONLY
  }

  FileSystemEntry[] getDirectoryContentsNonRecursive(boolean includeDeleted) throws BridelinException;

  FileSystemEntry[] getDirectoryContentsRecursive(boolean includeDeleted, int depth) throws BridelinException;

  FileSystemEntry[] getReadableDirectoryContents(boolean recursive, boolean includeDeleted) throws BridelinException;

  String[] getDirectoryContentsEntryIds(boolean includeDeleted, FileTypeFilter filter, int start, int end)
    throws BridelinException;

  long getNumberOfEntriesContained(long max, boolean includeDeleted) throws BridelinException;

  int getNumberReadableImmediateChildren() throws BridelinException;

  boolean hasChildren(boolean includeDeleted) throws BridelinException;

  long getDirectoryQuota();

  long getAvailableDirectoryQuota() throws BridelinException;

  void setQuota(long quota) throws BridelinException;

  boolean isDirectoryQuotaProtected() throws BridelinException;

  void changeQuotaProtectedFlag(boolean quotaProtected) throws BridelinException;

  String getTrashcanPath();

  void changeTrashcan(String trashcanPath) throws BridelinException;

  void deleteAccessControlEntryRecursive(String principalId) throws BridelinException;
}
