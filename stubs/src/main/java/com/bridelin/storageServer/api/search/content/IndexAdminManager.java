// Stand-in for the storage server's index administration interface: index locations.
package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public interface IndexAdminManager
{
  SliceSet getIndexes() throws BridelinException;

  void addGlobalIndex(String location, Context ctx) throws BridelinException;

  boolean doesIndexExistIn(String location) throws BridelinException;

  void createIndex(String location, String analyzer) throws BridelinException;
}
