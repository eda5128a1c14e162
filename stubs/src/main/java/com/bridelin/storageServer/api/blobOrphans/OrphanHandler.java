// Stand-in for the storage server's orphan handler: decides what happens to each orphaned blob and between batches.
package com.bridelin.storageServer.api.blobOrphans;

import com.bridelin.storageServer.api.BlobErrorInfo;

import java.util.List;

public interface OrphanHandler
{
  enum DesiredAction
  {
    DELETE, KEEP
  }

  enum DesiredContinuation
  {
    CONTINUE, STOP
  }

  DesiredAction handleOrphan(String fullPath);

  DesiredContinuation continueWithNextBatch(String continuationToken, List<BlobErrorInfo> errorBlobsOnDelete,
                                            long processedBlobs, long foundOrphansCount, long elapsedTimeInMS);
}
