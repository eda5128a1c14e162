// Stand-in for the storage server's binary object: one stored blob and its size.
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.SQLException;
import java.sql.Timestamp;

public class BinaryObject
{
  private final long _blobId;
  private final long _size;

  protected BinaryObject(long blobId, int refCount, long size, String state, int storageState, Timestamp storageDate,
                         String digest, int storageLocation, String storageName, int temporaryStorageLocation,
                         String temporaryStorageName, DBBinaryObjectStorage<JDBCConnection> dbBlob,
                         Timestamp recoverDate, StorageFilter storageFilter) throws InternalException
  {
    _blobId = blobId;
    _size = size;
  }

  /** The blob of that id, or null when nothing stores it. */
  protected static BinaryObject constructBinaryObject(long blobId, JDBCConnection conn)
    throws SQLException, InternalException
  {
    Node n = MemoryStore.get().byBlob(blobId);
    if (n == null)
    {
      return null;
    }
    for (Node.Version v : n.versions)
    {
      if (v.blobId == blobId)
      {
        long size = v.content == null ? 0 : v.content.length;
        return new BinaryObject(blobId, 1, size, "A", 0, v.created, null, 0, null, 0, null, null, null, null);
      }
    }
    return null;
  }

  /** Writes length bytes of the blob from offset to the stream. */
  public void getBytes(java.io.OutputStream os, int offset, long length, boolean a, boolean b, boolean c, boolean d,
                       Object e, Object f, Object g, boolean close) throws java.io.IOException
  {
    Node n = MemoryStore.get().byBlob(_blobId);
    if (n == null)
    {
      throw new java.io.IOException("No blob " + _blobId);
    }
    for (Node.Version v : n.versions)
    {
      if (v.blobId == _blobId && v.content != null)
      {
        int from = Math.min(offset, v.content.length);
        os.write(v.content, from, (int)Math.min(length, v.content.length - from));
      }
    }
    // The stream stays open: the caller goes on writing to it.
    os.flush();
  }

  public long getBlobID() { return _blobId; }
  public long getSize() { return _size; }
}
