// Stand-in for the storage server's blob information: a blob's storage key and size.
package com.bridelin.storageServer.api;

public class BlobInfo
{
  private final String _key;
  private final long _size;

  public BlobInfo(String key, long size)
  {
    _key = key;
    _size = size;
  }

  public String getKey() { return _key; }
  public long getSize() { return _size; }

  @Override
  public String toString()
  {
    return _key + " (" + _size + " bytes)";
  }
}
