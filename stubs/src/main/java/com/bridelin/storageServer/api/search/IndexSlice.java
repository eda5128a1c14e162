// Stand-in for the storage server's index slice: one index location.
package com.bridelin.storageServer.api.search;

public class IndexSlice
{
  private final String _location;

  public IndexSlice(String location)
  {
    _location = location;
  }

  public String getLocation()
  {
    return _location;
  }
}
