// Stand-in for the storage server's top-level directory: a directory directly below the root, with its own size management.
package com.bridelin.fileSystem;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;

public class TopLevelDirectory extends Directory implements FileSystemTopLevelDirectory
{
  /** Key under which the size management setting is kept with the directory's data. */
  public static final String SIZE_MANAGEMENT_KEY = "server:dirSizeManagement";

  protected TopLevelDirectory(Node node, ContextImpl ctx)
  {
    super(node, ctx);
  }

  @Override
  public FileSystemDirectory getFileSystemDirectory(boolean lock, Context ctx) throws BridelinException
  {
    return new Directory(_node, (ContextImpl)ctx);
  }

  @Override
  public DirSizeManagementType getDirSizeManagementType()
  {
    Object v = _node.properties.get(SIZE_MANAGEMENT_KEY);
    return v == null ? DirSizeManagementType.ALL : DirSizeManagementType.valueOf(v.toString());
  }

  @Override
  public void setDirSizeManagementType(DirSizeManagementType type, Context ctx) throws BridelinException
  {
    change();
    _node.properties.put(SIZE_MANAGEMENT_KEY, type.name());
  }
}
