package blackboard.cms.platform.contentsystem.bulk;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Lightweight hierarchical storage of directory contents.
    This class is useful for performance bulk iterations through
    the contents of the CMS. It seeks to keep the caching of the directory data
    as small as possible.
 */
public class LightweightDirectoryEntry extends LightweightFileInfo
{
  /**
   * _dirCount includes this directory itself, and _fileCount includes the files of all
   * descendants. For a directory with 2 files and one subdirectory holding 3 files, fileCount is
   * 5, dirCount is 2 and getCount is 7.
   */
  private List<LightweightDirectoryEntry> _children;
  private List<LightweightFileInfo> _files;
  private int _dirCount;
  private int _fileCount;

  LightweightDirectoryEntry(String name, Map<BulkFileProcessor.ExtraAttributes, Object> attribs)
  {
	this(name, attribs, Collections.<LightweightDirectoryEntry>emptyList(),
	  Collections.<LightweightFileInfo>emptyList());
  }

  LightweightDirectoryEntry(String name, Map<BulkFileProcessor.ExtraAttributes, Object> attribs,
	List<LightweightDirectoryEntry> children, List<LightweightFileInfo> files)
  {
    super(name, attribs);
    _children = children;
    _files = files;
    // Counts are snapshots taken from the children's current counts. A child filled later does not
    // update its parent, so children must be complete before the parent is built or given its
    // children.
    updateFileAndFolderCounts();
  }

  /** Returns this directory entry's base name (not the full path) */
  public String getBaseName()
  {
    return _name;
  }
  
  /** Returns the sum of the file count and the directory count of this entry
   * @return the count of children for this entry
   */
  public int getCount()
  {
    return _fileCount + _dirCount;
  }
  
  public int getFileCount()
  {
    return _fileCount;
  }
  
  /** Clears the files and child folders while keeping the file and folder counts.
   * This is useful if you want to cache the elements of the tree without having to cache
   * the potentially large childFiles collection
   */
  public void keepCountsOnly()
  {
    // Counts are not recalculated here, so getCount keeps reporting the sizes from before the
    // clear.
    _files.clear();
    _children.clear();
  }
  
  /** Returns the count of directories in this tree, including this entry itself
   * 
   * @return the count of directories contained in this object
   */
  public int getDirCount()
  {
    return _dirCount;
  }
  
  /** Returns a pointer to the collection of collected directories.
   * @return A collection of LightWeightDirectoryEntries that were collected as
   * part of this tree
   */
  public List<LightweightDirectoryEntry> childDirectories()
  {
	return _children;
  }

  /**
   * Pops one child directory and removes its counts from the current folder.
   * This will help in collapsing the memory associated to the recursive
   * calls when collection large data-sets.
   * @return the popped directory or null if there are no children
   */
  public LightweightDirectoryEntry popDirectory()
  {
	// Removing a directory subtracts its whole subtree: all of its files and all of its
	// directories, itself included.
	if(_children.size() == 0)
	{
	  return null;
	}
	LightweightDirectoryEntry popped = _children.remove(0);
	_fileCount -= popped.getFileCount();
	_dirCount -= popped.getDirCount();
	return popped;
  }

  /**
   * Pops one child file.
   * This will help in collapsing the memory associated to the recursive
   * calls when collection large data-sets.
   * Subsequent calls to child files will not include the popped file
   * @return the popped file or null if there are no files in the collection
   */
  public LightweightFileInfo popFile()
  {
	if(_files.size() == 0)
	{
	  return null;
	}
	LightweightFileInfo popped = _files.remove(0);
	// Only this directory's own file count is reduced; the directory count is unchanged.
	_fileCount--;
	return popped;
  }
  
  /** Returns the path to this entry's trash can (holding area). 
   * Null if no trash can exists, or if it was not extracted (see processTree)
   * @return the full path of the trash can if available, null otherwise
   */
  public String getTrashCanPath()
  {
    if(_extraAttribs == null)
	{
	  return null;
	}
	return (String) _extraAttribs.get(BulkFileProcessor.ExtraAttributes.TrashCanPath);
  }
  
  /** Returns a pointer to the collection of all collected files.
   * @return A collection of LightweightFileInfos that were collected as
   * part of this directory
   */
  public List<LightweightFileInfo> childFiles()
  {
    return _files;
  }
  
  /** Returns true if this directory entry contains no files or subfolders.
   * @return true if this directory contains no files or subfolders. False, otherwise
   */
  public boolean isEmpty()
  {
    // A dirCount of 1 means only this directory itself is counted.
    return _fileCount == 0 && _dirCount == 1;
  }
  
  protected void setChildren(List<LightweightDirectoryEntry> childDirs, List<LightweightFileInfo> files)
  {
    // Null lists are replaced with empty ones so the count update can iterate them.
    if(files == null)
	{
	  files = Collections.emptyList();
	}
    if(childDirs == null)
	{
	  childDirs = Collections.emptyList();
	}
	_files = files;
	_children = childDirs;
    updateFileAndFolderCounts();
  }
  
  private void updateFileAndFolderCounts()
  {
    _fileCount = _files.size();
    _dirCount = 1;
	
    for(LightweightDirectoryEntry child : _children)
	{
	  _fileCount += child.getFileCount();
	  _dirCount += child.getDirCount();
	}
	
  }
}
