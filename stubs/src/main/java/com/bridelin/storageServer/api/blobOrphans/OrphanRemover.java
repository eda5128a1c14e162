// Stand-in for the storage server's orphan remover: finds blobs in a cloud storage location that no stored file
// version uses. The stand-in keeps no blobs outside the store, so a pass finds none.
package com.bridelin.storageServer.api.blobOrphans;

import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.storageServer.api.BlobErrorInfo;
import com.bridelin.storageServer.api.BlobInfo;
import com.bridelin.util.api.ApirunLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrphanRemover
{
  /** Token handed to the handler after the last batch. */
  public static final String END_TOKEN = "";

  public static OrphanRemover createOrphanRemover()
  {
    return new OrphanRemover();
  }

  public boolean findAndHandleOrphans(CloudStorageLocation location, OrphanHandler handler)
  {
    if (location == null)
    {
      return false;
    }
    return pass(handler);
  }

  public boolean findAndHandleOrphansRestart(String continuationToken, OrphanHandler handler)
  {
    return pass(handler);
  }

  private boolean pass(OrphanHandler handler)
  {
    long start = System.currentTimeMillis();
    handler.continueWithNextBatch(END_TOKEN, new ArrayList<BlobErrorInfo>(), 0L, 0L, System.currentTimeMillis() - start);
    return true;
  }

  /** Deletes the given blobs; the stand-in stores none of them, so each deletion is already done. */
  public List<BlobErrorInfo> deleteOrphans(Collection<? extends BlobInfo> blobs, ApirunLogger logger)
  {
    if (logger != null)
    {
      logger.log("Deleted " + blobs.size() + " orphaned blobs");
    }
    return new ArrayList<BlobErrorInfo>();
  }
}
