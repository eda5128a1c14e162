// Stand-in for the storage server's index slice set: the index locations.
package com.bridelin.storageServer.api.search.content;

import com.bridelin.storageServer.api.search.IndexSlice;

import java.util.LinkedHashSet;
import java.util.Set;

public class SliceSet
{
  private final Set<IndexSlice> _slices;

  public SliceSet(Set<IndexSlice> slices)
  {
    _slices = new LinkedHashSet<IndexSlice>(slices);
  }

  public Set<IndexSlice> getAllIndexes()
  {
    return new LinkedHashSet<IndexSlice>(_slices);
  }
}
