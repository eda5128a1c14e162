// Stand-in for the storage server's cloud storage location: none exists, as no cloud storage is configured.
package com.bridelin.common.api;

import com.bridelin.security.api.Context;

public class CloudStorageLocation
{
  private final long _id;
  private CloudStorageConfig _config;

  private CloudStorageLocation(long id, CloudStorageConfig config)
  {
    _id = id;
    _config = config;
  }

  /** None: no cloud storage is configured. */
  public static CloudStorageLocation[] getAllCloudStorageLocations(Context ctx) throws BridelinException
  {
    return new CloudStorageLocation[0];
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
