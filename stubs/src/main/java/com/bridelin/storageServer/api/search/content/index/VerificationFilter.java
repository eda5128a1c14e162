// Stand-in for the storage server's reindex filter: which entries a reindex visits.
package com.bridelin.storageServer.api.search.content.index;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

public interface VerificationFilter
{
  boolean shouldVerify(FileSystemEntry entry, Context context) throws BridelinException;
}
