// Stand-in for the storage server's entry-created listener interface: called after an entry was created.
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface FileSystemEntryCreatedListener extends EventListener
{
  void fileSystemEntryCreated(Context ctx, FileSystemEntryCreatedEvent event) throws Exception;
}
