// Stand-in for the storage server's cloud storage location: none exists unless one is added; all are kept in memory.
package com.bridelin.common.api;

import com.bridelin.security.api.Context;

import java.util.ArrayList;
import java.util.List;

public class CloudStorageLocation
{
  private static final List<CloudStorageLocation> _locations = new ArrayList<CloudStorageLocation>();

  private final long _id;
  private CloudStorageConfig _config;

  private CloudStorageLocation(long id, CloudStorageConfig config)
  {
    _id = id;
    _config = config;
  }

  public static synchronized CloudStorageLocation create(CloudStorageConfig config, Context ctx)
  {
    CloudStorageLocation l = new CloudStorageLocation(_locations.size() + 1, config.copy());
    _locations.add(l);
    return l;
  }

  public static synchronized CloudStorageLocation[] getAllCloudStorageLocations(Context ctx) throws BridelinException
  {
    return _locations.toArray(new CloudStorageLocation[_locations.size()]);
  }

  public long getId()
  {
    return _id;
  }

  public synchronized CloudStorageConfig getCopyOfConfig()
  {
    return _config.copy();
  }

  public synchronized void modify(CloudStorageConfig config, Context ctx) throws BridelinException
  {
    _config = config.copy();
  }

  /** Nothing is reached over the network, so a location is never healthy. */
  public boolean isStorageLocationHealthy()
  {
    return false;
  }
}
