// Stand-in for the storage server's file: content bytes by version, MIME type, revision flag and locks.
package com.bridelin.fileSystem;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;

public class File extends Entry implements FileSystemFile
{
  private int _versionTarget = -1;

  protected File(Node node, ContextImpl ctx)
  {
    super(node, ctx);
  }

  public boolean isDeleted()
  {
    return _node.deleted;
  }

  /** The version this view reads: the one set by setFileVersionTarget, else the latest. */
  public Node.Version targetVersion() throws StorageServerException
  {
    Node.Version v = _versionTarget < 0 ? _node.latest() : _node.version(_versionTarget);
    if (v == null)
    {
      throw new StorageServerException("No version " + _versionTarget + " of " + getName());
    }
    return v;
  }

  public byte[] getContentBytes() throws BridelinException
  {
    byte[] b = targetVersion().content;
    return b == null ? new byte[0] : b;
  }

  @Override
  public long getEntrySize()
  {
    Node.Version v = _versionTarget < 0 ? _node.latest() : _node.version(_versionTarget);
    return (v == null || v.content == null) ? 0L : v.content.length;
  }

  @Override
  public long getTotalSize() throws BridelinException
  {
    return getEntrySize();
  }

  @Override
  public void getFileContent(OutputStream os) throws BridelinException
  {
    try
    {
      getFileContentWithoutClosing(os, 0L, Long.MAX_VALUE, false, false, false);
    }
    finally
    {
      try
      {
        os.close();
      }
      catch (IOException e)
      {
        // closing is best effort
      }
    }
  }

  @Override
  public void getFileContentWithoutClosing(OutputStream os, long offset, long length, boolean a, boolean b, boolean c)
    throws BridelinException
  {
    // Read rights are checked where the entry is looked up (possibly under an overridden security manager), not again here.
    byte[] bytes = getContentBytes();
    int from = (int)Math.min(Math.max(offset, 0L), bytes.length);
    int len = (int)Math.min(length, bytes.length - from);
    try
    {
      os.write(bytes, from, len);
      os.flush();
    }
    catch (IOException e)
    {
      throw new EntryReadException("Cannot write content of " + getName(), e);
    }
  }

  @Override
  public void closeAfterReadContent()
  {
    // content is held in memory; nothing to close
  }

  @Override
  public String getFileMimeType() throws BridelinException
  {
    Node.Version v = targetVersion();
    return v.mimeType != null ? v.mimeType : _node.contentType;
  }

  @Override
  public String getFileContentType()
  {
    return _node.contentType;
  }

  @Override
  public int getFileVersion() throws BridelinException
  {
    return targetVersion().id;
  }

  @Override
  public int getLatestFileVersion()
  {
    Node.Version v = _node.latest();
    return v == null ? 0 : v.id;
  }

  @Override
  public int[] getFileVersionIDs()
  {
    int[] ids = new int[_node.versions.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = _node.versions.get(i).id;
    }
    return ids;
  }

  @Override
  public String getFileRevisionID() throws BridelinException
  {
    return targetVersion().id + "." + targetVersion().blobId;
  }

  @Override
  public Timestamp getFileVersionCreationTimestamp() throws BridelinException
  {
    return targetVersion().created;
  }

  @Override
  public long getSizeOfFileVersion() throws BridelinException
  {
    return getContentBytes().length;
  }

  @Override
  public void setFileVersionTarget(int versionId)
  {
    _versionTarget = versionId;
  }

  /** Deletes the version this view targets; the last version cannot be deleted. */
  @Override
  public void deleteFileVersion() throws BridelinException
  {
    checkWrite();
    if (_node.versions.size() <= 1)
    {
      throw new StorageServerException("Cannot delete the only version of " + getName());
    }
    Node.Version v = targetVersion();
    change();
    _node.versions.remove(_node.version(v.id));
    _versionTarget = -1;
    StorageTables.syncFile(_node, _node);
    FileSystem.entryUpdated(this);
  }

  @Override
  public boolean isRevisionable()
  {
    return _node.revisionable;
  }

  @Override
  public void setFileRevisionable(boolean revisionable) throws BridelinException
  {
    checkWrite();
    change();
    _node.revisionable = revisionable;
  }

  @Override
  public void setFileLogging(boolean logging) throws BridelinException
  {
    change();
    _node.logging = logging;
  }

  @Override
  public LockEntry[] getLocks()
  {
    LockEntry[] result = new LockEntry[_node.locks.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = new LockEntry();
    }
    return result;
  }

  @Override
  public void lock(int type, int depth) throws BridelinException
  {
    if (!_ctx.isEntryUnlocked(this))
    {
      throw new EntryLockedException(getName() + " is locked");
    }
    change();
    Node.Lock l = new Node.Lock();
    UserBase u = _ctx.getContextUser();
    l.owner = u == null ? null : u.getPrincipalID();
    _node.locks.add(l);
  }
}
