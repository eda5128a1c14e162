package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCollectionCriterion;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Retrieves paged lists of children of a folder through a DASL query.
 */
public class PagedDirectoryList
{

    /**
     * Only the sort column and order are normalized by the constructor; depth and ignoreLimit are
     * stored exactly as passed.
     */
    private String _parentName;
    private SortOrder _sortOrder;
    private SortColumn _sortColumn;
    private SearchDepth _depth;
    private ResourceType _resourceType;
    private boolean _ignoreLimit;

    /**
     * Available sort columns
     */
    public enum SortColumn
    {
        Name,
        Size,
        LastModifiedDate,
        Type,
        FullPath;
    }

    /**
     * Available resource types to search for
     */
    public enum ResourceType
    {
        File, Collection, Any;
    }

    /**
     * Deprecated in favor of constructor with arg for String parentName
     */
    @Deprecated
    public PagedDirectoryList(FileSystemDirectory parent, String sortColumn, SortOrder sortOrder, SearchDepth depth)
    {
        this(parent.getName(), sortColumn, sortOrder, depth, null);
    }

    /**
     * Deprecated in favor of constructor with arg for String parentName
     */
    @Deprecated
    public PagedDirectoryList(FileSystemDirectory parent, String sortColumn, SortOrder sortOrder, SearchDepth depth,
            ResourceType resourceType)
    {
        this(parent.getName(), sortColumn, sortOrder, depth, resourceType, true);
    }

    /**
     * Deprecated in favor of constructor with arg for String parentName
     */
    @Deprecated
    public PagedDirectoryList(FileSystemDirectory parent, String sortColumn, SortOrder sortOrder, SearchDepth depth,
            ResourceType resourceType, boolean ignoreLimit)
    {
        this(parent.getName(), sortColumn, sortOrder, depth, resourceType, ignoreLimit);
    }

    /**
     * Constructor of a PagedDirectoryList object
     */
    public PagedDirectoryList(String parentName, String sortColumn, SortOrder sortOrder, SearchDepth depth)
    {
        this(parentName, sortColumn, sortOrder, depth, null);
    }

    /**
     * Constructor of a PagedDirectoryList object
     * @param parentName
     * @param sortColumn the name of the column to sort on
     * @param sortOrder direction of sorting.  Can be null or ascending or descending.  Null and ascending default to ascending.
     * @param depth
     * @param resourceType
     */
    public PagedDirectoryList(String parentName, String sortColumn, SortOrder sortOrder, SearchDepth depth,
            ResourceType resourceType)
    {
        this(parentName, sortColumn, sortOrder, depth, resourceType, true);
    }

    /**
     * Constructor of a PagedDirectoryList object
     */
    public PagedDirectoryList(String parentName, String sortColumn, SortOrder sortOrder, SearchDepth depth,
            ResourceType resourceType, boolean ignoreLimit)
    {
        _parentName = parentName;
        // An empty value or "name" sorts by name, and "icon" sorts by type. Any other value must
        // match a SortColumn constant exactly, including case.
        if (StringUtil.isEmpty(sortColumn) || "name".equals(sortColumn))
        {
            _sortColumn = SortColumn.Name;
        }
        else if ("icon".equals(sortColumn))
        {
            _sortColumn = SortColumn.Type;
        }
        else
        {
            // valueOf throws IllegalArgumentException for unknown names: "Size" is accepted but
            // "size" is not.
            _sortColumn = SortColumn.valueOf(sortColumn);
        }
        if (sortOrder == null)
        {
            _sortOrder = SortOrder.ASCENDING;
        }
        else
        {
            _sortOrder = sortOrder;
        }

        // The depth is not defaulted and goes to the query as given, null included.
        _depth = depth;
        if (resourceType != null)
        {
            _resourceType = resourceType;
        }
        else
        {
            _resourceType = ResourceType.Any;
        }
        // The constructors without this argument pass true.
        _ignoreLimit = ignoreLimit;
    }

    /**
     * Retrieve the child resources
     */
    public PagedResults getPagedChildren(int start, int end, HttpServletRequest req, Context ctx)
            throws PersistenceException
    {
        try
        {
            // Start and end go straight into the query range.
            // RemoveAlignmentRecursiveQueuedOperation passes end as start + batch size - 1, for
            // example 0 and 999 for pages of 1000.
            DaslQuery dasl = buildDASL(_parentName, start, end);
            List<FileSystemEntry> results = DaslQuery.executeDASL(dasl, ctx);
            PagedResults pagedResults = new PagedResults(results, dasl.doMoreRowsExist());
            return pagedResults;
        }
        catch (PersistenceException e)
        {
            // A PersistenceException reaches the caller unchanged. Any other exception is only
            // logged, and the method then returns null.
            throw e;
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().log("Unexpected error retrieving paged children", e, LogService.Verbosity.ERROR);
        }

        return null;
    }

    /**
     * Build the DASL for the children of a parent
     */
    private DaslQuery buildDASL(String localPath, int start, int end)
    {
        List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

        // The eReserves criterion is always first. A collection criterion follows it only for File
        // or Collection.
        CollectionUtils.add(scList, CriterionSearchUtil.eReservesQuery(localPath));
        // Any adds no collection criterion, so files and folders both match.
        if (_resourceType == ResourceType.Collection)
        {
            scList.add(new SearchCollectionCriterion(true));
        }
        else if (_resourceType == ResourceType.File)
        {
            scList.add(new SearchCollectionCriterion(false));
        }
        DaslQuery dasl = new DaslQuery(localPath, scList);

        dasl.setIgnoreLimit(_ignoreLimit);
        dasl.setDepth(_depth);
        addOrderByClause(dasl);
        dasl.setRange(new DaslQuery.Range(start, end));
        return dasl;

    }

    /**
     * Add the appropriate order by clause to DASL
     */
    private void addOrderByClause(DaslQuery dasl)
    {
        // Anything other than DESCENDING sorts ascending. After construction _sortOrder is never
        // null.
        SortOrder dalSort = SortOrder.ASCENDING;
        if (_sortOrder == SortOrder.DESCENDING)
        {
            dalSort = SortOrder.DESCENDING;
        }
        // Type and Name sort on ResourceType first, which keeps folders and files apart. Type also
        // sorts on content type, and both finish on the name.
        if (_sortColumn == SortColumn.Type)
        {
            dasl.addSortClause(dalSort, SearchCriterion.Attribute.ResourceType, SearchCriterion.Attribute.ContentType,
                    SearchCriterion.Attribute.Name);
        }
        else if (_sortColumn == SortColumn.Name)
        {
            dasl.addSortClause(dalSort, SearchCriterion.Attribute.ResourceType, SearchCriterion.Attribute.Name);
        }
        else if (_sortColumn == SortColumn.LastModifiedDate)
        {
            // Date, size and full path each sort on a single attribute, with no tie-breaking key.
            dasl.addSortClause(dalSort, SearchCriterion.Attribute.DateModified);
        }
        else if (_sortColumn == SortColumn.Size)
        {
            dasl.addSortClause(dalSort, SearchCriterion.Attribute.Size);
        }
        else if (_sortColumn == SortColumn.FullPath)
        {
            dasl.addSortClause(dalSort, SearchCriterion.Attribute.FullPath);
        }
    }

    /**
     * Class used to hold the results of a paginated search.  Acts as a wrapper for file system entries and a
     * flag which indicates if more results exist after the current paged result has been read.
     */
    public static class PagedResults
    {
        /**
         * The list is kept as passed in, without copying. Only the enclosing class can construct
         * this, through the private constructor.
         */
        private List<FileSystemEntry> _resultEntries;
        private boolean _doMoreResultsExist;

        private PagedResults(List<FileSystemEntry> resultEntries, boolean doMoreResultsExist)
        {
            _resultEntries = resultEntries;
            _doMoreResultsExist = doMoreResultsExist;
        }

        /**
         * Fetch the list of paged results entries
         */
        public List<FileSystemEntry> getResultEntries()
        {
            return _resultEntries;
        }

        /**
         * Indicate if more results exist and another page request can be made
         */
        public boolean doMoreResultsExist()
        {
            return _doMoreResultsExist;
        }
    }
}
