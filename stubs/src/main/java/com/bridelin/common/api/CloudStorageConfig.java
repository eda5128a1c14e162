// Stand-in for the storage server's cloud storage configuration base class: a location's settings.
package com.bridelin.common.api;

public abstract class CloudStorageConfig
{
  public abstract CloudStorageConfig copy();
}
