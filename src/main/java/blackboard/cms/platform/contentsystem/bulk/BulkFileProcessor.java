package blackboard.cms.platform.contentsystem.bulk;

import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.BridelinContextAction;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.util.StringUtil;

import com.google.common.collect.Iterables;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects one directory level. process() sorts each entry it is handed into files and
 * directories, named relative to this directory. One instance is created per directory being
 * collected.
 */
public class BulkFileProcessor extends FileSystemEntryProcessor
{
  public static enum ExtraAttributes
  {
	EntryId,       // The entryId (String)
    CreateDate,    // The creation time of the entry in milliseconds (Long)
	TrashCanPath,  // The path to the .trashcan under a directory
	FileContentType; // The MIME-type of the file as extracted from Bridelin
  }
  private List<LightweightDirectoryEntry> _directories = new ArrayList<LightweightDirectoryEntry>();
  private List<LightweightFileInfo> _files = new ArrayList<LightweightFileInfo>();
  private List<ExtraAttributes> _attribs;
  private String _directory;
  private String _parent;
  protected static final int DEFAULT_PAGE_SIZE = 5000;
  
  private BulkFileProcessor(String directory, List<ExtraAttributes> attribs, String parent)
  {
    _directory = directory;
    _parent = parent;
    _attribs = attribs;
  }
  /**
   * Page size is one less than the smaller of DEFAULT_PAGE_SIZE and the read transaction limit,
   * where -1 means no limit. A limit of 1000 gives 999; a limit of -1 or 8000 gives 4999.
   */
  protected static int getPageSize()
  {
    int readTransactionLimit = Parameters.getTransactionReadEntryLimit();
    if(readTransactionLimit != -1 && DEFAULT_PAGE_SIZE >= readTransactionLimit)
    {
      return readTransactionLimit - 1;
    }
    return DEFAULT_PAGE_SIZE - 1;
  }
  
  /** Recursively collects a directory and returns a hierarchical set of entries
   * @param location the entry location the location to be collected
   * @param attribs the extra attributes to be returned
   * @param filter the filter to be applied to the collected nodes
   * @return hierarchical list of files for a directory and all of its subdirectories.
   * If there is no readable files or subdirectories an entry without children is returned
   * If there is no such directory null is returned, there are no exceptions thrown for this case
   */
  public static LightweightDirectoryEntry processTree(final String location, final List<ExtraAttributes> attribs,
		final BulkFileProcessorFilter filter)
  {
	return BridelinContextExecutor.execute(new BridelinContextAction<LightweightDirectoryEntry>() {
      @Override
      public LightweightDirectoryEntry run(Context ctx) throws Exception
      {
        return processTree(location, attribs, "", filter, ctx);
      }
    });
  }
  
  public static LightweightDirectoryEntry processTree(final String location, final BulkFileProcessorFilter filter)
  {
    return BridelinContextExecutor.execute(new BridelinContextAction<LightweightDirectoryEntry>() {
      @Override
      public LightweightDirectoryEntry run(Context ctx) throws Exception
      {
        return processTree(location, new ArrayList<BulkFileProcessor.ExtraAttributes>(), "", filter, ctx);
      }
    });
  }
  
  /** Recursively collects a directory and returns a hierarchical set of entries
   * @param location the entry location the location to be collected
   * @param attribs the extra attributes to be returned for each entry
   * @param filter the filter to be applied to the collected nodes
   * @return hierarchical list of files for a directory and all of its subdirectories.
   * If there is no readable files or subdirectories the an empty LightweightDirectoryEntry is returned
   * If there is no such directory null is returned, there are no exceptions thrown for this case
   */
  public static LightweightDirectoryEntry processDirectoriesTopDown(final String location, final List<ExtraAttributes> attribs,
		  final BulkFileProcessorFilter filter)
  {
    return BridelinContextExecutor.execute(new BridelinContextAction<LightweightDirectoryEntry>() {
      @Override
      public LightweightDirectoryEntry run(Context ctx) throws Exception
      {
        return processDirectoriesTopDown(null, location, attribs, "", filter, ctx);
      }
    });
  }

  /** Recursively collects a directory and returns a hierarchical set of entries
   * @param location the entry location the location to be collected
   * @param attribs the extra attributes to be returned
   * @return hierarchical list of files for a directory and all of its subdirectories.
   * If there is no readable files or subdirectories an entry without children is returned
   * If there is no such directory null is returned, there are no exceptions thrown for this case
   */
  public static LightweightDirectoryEntry collectTree(final String location, List<ExtraAttributes> attribs)
  {
	return processTree(location, attribs, null);
  }
  
  /** Recursively collects a directory and returns a hierarchical set of entries
   * @param location the entry location the location to be collected
   * @return hierarchical list of files for a directory and all of its subdirectories.
   * If there is no readable files or subdirectories an entry without children is returned
   * If there is no such directory null is returned, there are no exceptions thrown for this case
   */
  public static LightweightDirectoryEntry collectTree(final String location)
  {
	return processTree(location, new ArrayList<ExtraAttributes>(), null);
  }
 
  
  /**
   * Returns null when no attributes were requested. CreateDate is stored as a Long in
   * milliseconds. TrashCanPath is set only for directories. A content type failure is rethrown
   * unchecked, which aborts the collection.
   */
  private Map<ExtraAttributes, Object> extractAttributes(FileSystemEntry entry)
  {
	Map<ExtraAttributes, Object> extraAttribs = null;
	if(_attribs.size() > 0)
	{
		extraAttribs = new HashMap<ExtraAttributes, Object>();
		for(ExtraAttributes attrib : _attribs)
		{
		  switch(attrib)
		  {
			case CreateDate:
			 extraAttribs.put(ExtraAttributes.CreateDate, entry.getCreationTimestamp().getTime());
			 break;
			case EntryId:
			 extraAttribs.put(ExtraAttributes.EntryId, entry.getEntryID());
			 break;
		    case TrashCanPath:
			 if(entry instanceof FileSystemDirectory)
			 {
				extraAttribs.put(ExtraAttributes.TrashCanPath, ((FileSystemDirectory)entry).getTrashcanPath());
			 }
             break;
            case FileContentType:
            try {
               extraAttribs.put(ExtraAttributes.FileContentType, entry.getFileContentType());
            } catch(BridelinException e) {
               throw new RuntimeException(e);
            }
            break;
			default:
			  throw new IllegalArgumentException("Invalid attrib specified. Please implement handling for: " + attrib);
	      }
		}
	}
	return extraAttribs;
  }

  @Override
  public void process (FileSystemEntry entry) throws Exception
  {
	// Strips the "parent/directory/" prefix so only the entry's own name is kept. With parent "a",
	// directory "b" and entry "a/b/c.txt", the name becomes "c.txt".
	String parentPath = StringUtil.isEmpty(_parent) ? _directory + "/" : _parent + "/" + _directory + "/";
	String entryName = entry.getName().replace(parentPath, "");
    if(entry instanceof FileSystemFile)
    {
      _files.add(new LightweightFileInfo(entryName, extractAttributes(entry)));
    }
    else if(entry instanceof FileSystemDirectory)
    {
      _directories.add(new LightweightDirectoryEntry(entryName, extractAttributes(entry)));
    }
  }
  
  /**
   * A null name means the first page, with no lower bound on names.
   */
  private static SearchCriterion generateNamePaginationQuery(String name)
  {
    if(name != null)
    {
      return new SearchCriterion(SearchCriterion.Attribute.Name, name, SearchCriterion.Operator.GREATER_THAN);
    }
    return null;
  }
  
  /**
   * Bottom-up collection. Subdirectories are paged by name and each is collected completely before
   * the files are paged. The directory's own attributes come next, and the filter runs last on the
   * finished subtree. Returns null if the directory cannot be loaded or the filter drops it.
   */
  private static LightweightDirectoryEntry processTree(String baseName, List<ExtraAttributes> attribs, 
    	String parent, BulkFileProcessorFilter filter,  Context ctx) throws Exception
  {
    // Trims a trailing slash so that fullPath and the prefix stripped in process() contain no
    // "//".
    if(baseName.endsWith("/"))
    {
      baseName = baseName.substring(0, baseName.length() -1);
    }
    String fullPath = StringUtil.isEmpty(parent) ? baseName : parent + "/" + baseName;
	BulkFileProcessor collector = new BulkFileProcessor(baseName, attribs, parent);
	List<LightweightDirectoryEntry> collectedDirs = new ArrayList<LightweightDirectoryEntry>();
    
    SearchCriterion nameGreaterThan = null;
    // The same range is reused for every page; paging moves on by the name bound, not by shifting
    // the range.
    DaslQuery.Range range = new DaslQuery.Range(1, getPageSize());
    
    boolean moreResults = true;
    while(moreResults) 
    {
      // Reloaded on every page because the context is committed after each page. A directory gone
      // by then yields null.
      FileSystemDirectory fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(fullPath, ctx);
      if(fsd == null)
      {
        ctx.commitContext();
        return null;
      }
      moreResults = BridelinFileSystemUtil.processReadableDirectories(fsd, ctx, false,
                                      range, collector, nameGreaterThan);
      ctx.commitContext();
      String lastDir = null;
      for(LightweightDirectoryEntry childDir : collector._directories)
      {
        // Runs through BridelinContextExecutor in its own context, so this context is not held
        // across the whole subtree.
        LightweightDirectoryEntry collected = processTree(childDir.getBaseName(), fullPath, attribs, filter);
        if(collected != null) // might be null due to filtering
        {
          collectedDirs.add(collected);
        }
        lastDir = childDir.getBaseName();
      }
      // Cleared so the next page only walks newly returned directories. The last name seen becomes
      // the lower bound for the next page.
      collector._directories.clear();
      nameGreaterThan = generateNamePaginationQuery(lastDir);
    }
    
    moreResults = true;
    nameGreaterThan = null;
    if(!collectFiles(fullPath, collector, range, ctx)) 
    {
      return null; // the directory could no longer be loaded
    }

    FileSystemDirectory fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(fullPath, ctx);
    if(fsd == null)
    {
      return null; // the directory could no longer be loaded
    }
    Map<ExtraAttributes, Object> extraAttributes = collector.extractAttributes(fsd);
    LightweightDirectoryEntry entry = new LightweightDirectoryEntry(baseName, 
      extraAttributes, collectedDirs, collector._files);
    if(filter != null)
    {
      // The filter receives this directory's full path and its fully collected subtree; null
      // removes it from the parent's list.
      entry = filter.filter(entry.getName(parent), entry);
    }
    return entry;
}

  /**
   * Pages through the files by name and appends every page to collector._files. Returns false if
   * the directory cannot be loaded on any page; files from earlier pages then stay in the
   * collector.
   */
  private static boolean collectFiles(String fullPath, BulkFileProcessor collector, 
                                   DaslQuery.Range range, Context ctx) throws Exception
  {
    boolean moreResults = true;
    SearchCriterion nameGreaterThan = null;
    while(moreResults)
    {
      FileSystemDirectory fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(fullPath, ctx);
      if(fsd == null)
      {
        ctx.commitContext();
        return false;
      }
      moreResults = BridelinFileSystemUtil.processReadableFiles(fsd, ctx, false,
                                      range, collector, nameGreaterThan);
      ctx.commitContext();
      // Yields null for an empty list, which leaves the previous name bound unchanged.
      LightweightFileInfo lastFile = Iterables.getLast(collector._files, null);
      if(lastFile != null)
      {
        nameGreaterThan = generateNamePaginationQuery(lastFile._name);
      }
    }

    return true;
  }
  
  private static LightweightDirectoryEntry processTree(final String baseName, final String parent, final List<ExtraAttributes> attribs, final BulkFileProcessorFilter filter)
  {
	return BridelinContextExecutor.execute(new BridelinContextAction<LightweightDirectoryEntry>() {
		@Override
		public LightweightDirectoryEntry run(Context ctx) throws Exception
		{
		  return processTree(baseName, attribs, parent, filter, ctx);
		}
	});
  }

/**
 * Top-down collection. Each child is filtered before its contents are loaded, so dropped
 * directories are never traversed. Children are then filled in place through setChildren in the
 * same context. The root entry is named by its full path and the children by their base names. The
 * return values of the recursive calls are ignored.
 */
private static LightweightDirectoryEntry processDirectoriesTopDown(LightweightDirectoryEntry currentEntry, String baseName, 
		final List<ExtraAttributes> attribs, String parent, BulkFileProcessorFilter filter, Context ctx) throws Exception {
    if(baseName.endsWith("/"))
    {
      baseName = baseName.substring(0, baseName.length() -1);
    }
    String fullPath = StringUtil.isEmpty(parent) ? baseName : parent + "/" + baseName;
	BulkFileProcessor collector = new BulkFileProcessor(baseName, attribs, parent);
	List<LightweightDirectoryEntry> collectedDirs = new ArrayList<LightweightDirectoryEntry>();

    SearchCriterion nameGreaterThan = null;
    DaslQuery.Range range = new DaslQuery.Range(1, getPageSize());
    
    boolean moreResults = true;
    while(moreResults) 
    {
      FileSystemDirectory fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(fullPath, ctx);
      if(fsd == null)
      {
        ctx.commitContext();
        return null;
      }
      moreResults = BridelinFileSystemUtil.processReadableDirectories(fsd, ctx, false,
                                      range, collector, nameGreaterThan);
      ctx.commitContext();
      String lastDir = null;
      for(LightweightDirectoryEntry childDir : collector._directories)
      {
    	// Child directories are filtered before their contents are loaded;
    	// their children are set later on, which updates their counts.
    	String baseChildDirName = childDir.getBaseName();
    	if(filter != null) {
    	  childDir = filter.filter(childDir.getName(fullPath), childDir);
    	}
    	if(childDir != null) {
    	  collectedDirs.add(childDir);
    	}
        lastDir = baseChildDirName;
      }
      collector._directories.clear();
      nameGreaterThan = generateNamePaginationQuery(lastDir);
    }
    
    if(!collectFiles(fullPath, collector, range, ctx)) 
    {
      return null; // the directory could no longer be loaded
    }

    for(LightweightDirectoryEntry dir : collectedDirs) {
      processDirectoriesTopDown(dir, dir.getBaseName(), attribs, fullPath, filter, ctx);
    }
    FileSystemDirectory fsd = (FileSystemDirectory)BridelinFileSystemUtil.loadFileSystemEntryByRequest(fullPath, ctx);
    // currentEntry is null only for the root call.
    if(currentEntry == null) {
      if(fsd == null) {
        return null; // the directory could no longer be loaded
      }
      currentEntry = new LightweightDirectoryEntry(fullPath, collector.extractAttributes(fsd), collectedDirs, collector._files);
    } else {
      currentEntry.setChildren(collectedDirs, collector._files);
    }
    return currentEntry;
}
}
