/*
 * Collects file paths while a bulk processor walks folders. Each filter call appends the name of
 * every child file of the visited entry, resolved against the examined location, to one list that
 * callers read afterwards through the getter.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessorFilter;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.bulk.LightweightFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gather the full paths for all the files that we run across while processing folders.
 */
public class RecursivelyFilterForFiles implements BulkFileProcessorFilter
{
  /**
   * Grows across every filter call on this instance and is never cleared here.
   */
  private List<String> _fullPathLocations;
  
  public RecursivelyFilterForFiles()
  {
    _fullPathLocations = new ArrayList<String>();
  }
  
  @Override
  public LightweightDirectoryEntry filter(String examinedLocation,
      LightweightDirectoryEntry directoryEntry)
  {
    for (LightweightFileInfo fileInfo : directoryEntry.childFiles())
    {
      _fullPathLocations.add(fileInfo.getName(examinedLocation));
    }
    
    // Returns null rather than a directory entry; the collected paths are this filter's only
    // output.
    return null;
  }
  
  public List<String> getFullPathLocations() { return _fullPathLocations; }
}
