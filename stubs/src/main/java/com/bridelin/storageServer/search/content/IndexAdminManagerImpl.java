// Stand-in for the storage server's index administration: index locations are folders on disk holding a marker file.
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.SliceSet;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class IndexAdminManagerImpl implements IndexAdminManager
{
  private static final String MARKER = "index.properties";
  private static IndexAdminManagerImpl _instance = new IndexAdminManagerImpl();
  private static final Set<String> _globalIndexes = new LinkedHashSet<String>();

  public static synchronized IndexAdminManagerImpl getInstance()
  {
    return _instance;
  }

  public static synchronized void reload()
  {
    _instance = new IndexAdminManagerImpl();
  }

  @Override
  public SliceSet getIndexes()
  {
    Set<IndexSlice> slices = new LinkedHashSet<IndexSlice>();
    synchronized (_globalIndexes)
    {
      for (String s : _globalIndexes)
      {
        slices.add(new IndexSlice(s));
      }
    }
    return new SliceSet(slices);
  }

  @Override
  public void addGlobalIndex(String location, Context ctx)
  {
    synchronized (_globalIndexes)
    {
      _globalIndexes.add(location);
    }
  }

  @Override
  public boolean doesIndexExistIn(String location)
  {
    return new File(location, MARKER).isFile();
  }

  @Override
  public void createIndex(String location, String analyzer) throws BridelinException
  {
    File dir = new File(location);
    dir.mkdirs();
    try
    {
      java.nio.file.Files.write(new File(dir, MARKER).toPath(),
                                ("analyzer=" + (analyzer == null ? "" : analyzer) + "\n").getBytes("UTF-8"));
    }
    catch (IOException e)
    {
      throw new StorageServerException("Cannot create index in " + location, e);
    }
  }
}
