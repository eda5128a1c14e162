// Stand-in for the storage server's top-level directory interface: a directory below the root with its size management.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public interface FileSystemTopLevelDirectory extends FileSystemDirectory
{
  enum DirSizeManagementType
  {
    ALL, IGNORE_QUOTAS_AND_SIZES
  }

  FileSystemDirectory getFileSystemDirectory(boolean lock, Context ctx) throws BridelinException;

  DirSizeManagementType getDirSizeManagementType() throws BridelinException;

  void setDirSizeManagementType(DirSizeManagementType type, Context ctx) throws BridelinException;
}
