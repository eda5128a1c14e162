// Stand-in for the storage server's document store: the one store of the in-memory stand-in.
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

public class DocumentStore
{
  public static final String DISPLAY_NAME = "DEFAULT";
  private static final DocumentStore THE_STORE = new DocumentStore();

  public String getName()
  {
    return MemoryStore.DOCSTORE;
  }

  public String getDisplayName()
  {
    return DISPLAY_NAME;
  }

  /** The store of that display name; the stand-in's one store answers to any name. */
  public static DocumentStore findDocumentStoreByDisplayName(String displayName) throws BridelinException
  {
    return THE_STORE;
  }

  public static String[] getAllDocumentStoreNames(Context ctx) throws StorageServerException
  {
    return new String[] { MemoryStore.DOCSTORE };
  }
}
