// Stand-in for the storage server's binary object storage: where blob contents are kept for a connection type.
package com.bridelin.common.dbConnect;

public interface DBBinaryObjectStorage<T>
{
  byte[] read(long blobId, T connection) throws Exception;
}
