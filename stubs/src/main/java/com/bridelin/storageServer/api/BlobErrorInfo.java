// Stand-in for the storage server's blob error: a blob whose deletion failed, and why.
package com.bridelin.storageServer.api;

public class BlobErrorInfo extends BlobInfo
{
  private final String _error;

  public BlobErrorInfo(String key, long size, String error)
  {
    super(key, size);
    _error = error;
  }

  public String getError() { return _error; }

  @Override
  public String toString()
  {
    return super.toString() + ": " + _error;
  }
}
