/*
 * Gives package code access to the protected BinaryObject construction in the storage library: a
 * subclass constructor that forwards its arguments, and a static wrapper around the inherited
 * blob-loading factory, which ContentReferenceUtility.constructBinaryObject calls with a pooled
 * connection.
 */
package blackboard.cms.reference;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.BinaryObject;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This enables referencing a protected constructor BinaryObject.
 */
class BlackboardBinaryObject extends BinaryObject
{
  /*
   * Constructs a binary object for particular blob ID.
   */
  protected BlackboardBinaryObject(long p_blobID, int p_refCount, long p_size, String p_state, int p_storageState,
      Timestamp p_storageDate, String p_digest, int p_storageLocation, String p_storageName,
      int p_temporaryStorageLocation, String p_temporaryStorageName, DBBinaryObjectStorage<JDBCConnection> p_dbBlob,
      Timestamp p_recoverDate, StorageFilter p_storageFilter) throws InternalException
  {
    // Every argument is passed through unchanged and in the same order; a change to the parent's
    // parameter order must be mirrored here.
    super(p_blobID, p_refCount, p_size, p_state, p_storageState, p_storageDate, p_digest, p_storageLocation, p_storageName,
        p_temporaryStorageLocation, p_temporaryStorageName, p_dbBlob, p_recoverDate, p_storageFilter);
  }

  /**
   * The caller owns the connection: it borrows it before this call and returns it to the pool
   * afterwards.
   */
  protected static BinaryObject exposedConstructBinaryObject(long p_blobID, JDBCConnection p_conn) throws SQLException,
      InternalException
  {
    // Any SQLException or InternalException from the inherited factory reaches the caller
    // unchanged.
    return constructBinaryObject(p_blobID, p_conn);
  }
}
