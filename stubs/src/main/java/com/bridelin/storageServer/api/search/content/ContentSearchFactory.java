// Stand-in for the storage server's search factory: hands out the index administration.
package com.bridelin.storageServer.api.search.content;

import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;

public class ContentSearchFactory
{
  public static IndexAdminManager getIndexAdminManager()
  {
    return IndexAdminManagerImpl.getInstance();
  }
}
