// Stand-in for the storage server's directory: children, quota, trashcan and inherited rights.
package com.bridelin.fileSystem;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

public class Directory extends Entry implements FileSystemDirectory
{
  protected Directory(Node node, ContextImpl ctx)
  {
    super(node, ctx);
  }

  private List<Node> children(boolean includeDeleted)
  {
    List<Node> result = new ArrayList<Node>();
    for (Node n : MemoryStore.get().children(_node.path))
    {
      if (includeDeleted || !n.deleted)
      {
        result.add(n);
      }
    }
    return result;
  }

  private FileSystemEntry[] wrap(List<Node> nodes)
  {
    FileSystemEntry[] result = new FileSystemEntry[nodes.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = Entry.wrap(nodes.get(i), _ctx);
    }
    return result;
  }

  @Override
  public FileSystemEntry[] getDirectoryContentsNonRecursive(boolean includeDeleted) throws BridelinException
  {
    return wrap(children(includeDeleted));
  }

  @Override
  public FileSystemEntry[] getDirectoryContentsRecursive(boolean includeDeleted, int depth) throws BridelinException
  {
    List<Node> result = new ArrayList<Node>();
    collect(_node.path, includeDeleted, depth, result);
    return wrap(result);
  }

  private void collect(String path, boolean includeDeleted, int depth, List<Node> result)
  {
    if (depth <= 0)
    {
      return;
    }
    for (Node n : MemoryStore.get().children(path))
    {
      if (includeDeleted || !n.deleted)
      {
        result.add(n);
        if (n.directory)
        {
          collect(n.path, includeDeleted, depth - 1, result);
        }
      }
    }
  }

  @Override
  public FileSystemEntry[] getReadableDirectoryContents(boolean recursive, boolean includeDeleted)
    throws BridelinException
  {
    List<FileSystemEntry> result = new ArrayList<FileSystemEntry>();
    // The children, or with recursive the whole subtree below the directory.
    List<Node> nodes = new ArrayList<Node>();
    collect(_node.path, includeDeleted, recursive ? Integer.MAX_VALUE : 1, nodes);
    for (Node n : nodes)
    {
      Entry e = Entry.wrap(n, _ctx);
      if (_ctx.isEntryReadable(e))
      {
        result.add(e);
      }
    }
    return result.toArray(new FileSystemEntry[result.size()]);
  }

  /** Entry ids of the children, from position start (1-based) to end (inclusive; -1 for all). */
  @Override
  public String[] getDirectoryContentsEntryIds(boolean includeDeleted, FileTypeFilter filter, int start, int end)
    throws BridelinException
  {
    List<String> ids = new ArrayList<String>();
    int pos = 0;
    for (Node n : children(includeDeleted))
    {
      if (filter == FileTypeFilter.SEARCH_DIRECTORIES_ONLY && !n.directory
          || filter == FileTypeFilter.SEARCH_FILES_ONLY && n.directory)
      {
        continue;
      }
      pos++;
      if (pos >= Math.max(start, 1) && (end < 0 || pos <= end))
      {
        ids.add(n.getEntryID());
      }
    }
    return ids.toArray(new String[ids.size()]);
  }

  @Override
  public long getNumberOfEntriesContained(long max, boolean includeDeleted) throws BridelinException
  {
    long count = 0;
    for (Node n : MemoryStore.get().subtree(_node.path))
    {
      if (n != _node && (includeDeleted || !n.deleted))
      {
        count++;
        if (max > 0 && count >= max)
        {
          break;
        }
      }
    }
    return count;
  }

  @Override
  public int getNumberReadableImmediateChildren() throws BridelinException
  {
    return getReadableDirectoryContents(false, false).length;
  }

  @Override
  public boolean hasChildren(boolean includeDeleted) throws BridelinException
  {
    return !children(includeDeleted).isEmpty();
  }

  @Override
  public long getEntrySize()
  {
    return MemoryStore.get().totalSize(_node.path);
  }

  @Override
  public long getDirectoryQuota()
  {
    return _node.quota;
  }

  /** Space left under the nearest quota at or above this directory; Long.MAX_VALUE when none applies. */
  @Override
  public long getAvailableDirectoryQuota() throws BridelinException
  {
    long available = Long.MAX_VALUE;
    String path = _node.path;
    while (true)
    {
      Node n = MemoryStore.get().byPath(path);
      if (n != null && n.quota >= 0)
      {
        available = Math.min(available, Math.max(0L, n.quota - MemoryStore.get().totalSize(n.path)));
      }
      if ("/".equals(path))
      {
        return available;
      }
      path = MemoryStore.parentOf(path);
    }
  }

  @Override
  public void setQuota(long quota) throws BridelinException
  {
    checkWrite();
    change();
    _node.quota = quota;
  }

  @Override
  public boolean isDirectoryQuotaProtected()
  {
    return _node.quotaProtected;
  }

  @Override
  public void changeQuotaProtectedFlag(boolean quotaProtected) throws BridelinException
  {
    change();
    _node.quotaProtected = quotaProtected;
  }

  @Override
  public String getTrashcanPath()
  {
    return _node.trashcan;
  }

  @Override
  public void changeTrashcan(String trashcanPath) throws BridelinException
  {
    change();
    _node.trashcan = trashcanPath;
  }

  @Override
  public void deleteAccessControlEntryRecursive(String principalId) throws BridelinException
  {
    for (Node n : MemoryStore.get().subtree(_node.path))
    {
      Entry e = Entry.wrap(n, _ctx);
      if (n.aces.containsKey(principalId))
      {
        e.deleteAccessControlEntry(principalId);
      }
    }
  }
}
