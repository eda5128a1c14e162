package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.platform.contentsystem.search.SearchCriterion.Attribute;
import blackboard.cms.platform.contentsystem.search.SearchCriterion.Operator;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.persist.PersistenceException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the criteria and sort clauses of a DASL query.
 *
 */
public class DaslQuery
{
  public static final boolean IGNORE_LIMIT = true;
  public static final boolean USE_LIMIT = false;
  /**
   * New queries ignore the search limit unless setIgnoreLimit(false) is called.
   */
  private static final boolean IGNORE_LIMIT_DEFAULT = IGNORE_LIMIT;

  final List<SearchCriterion> _criteria;
  String _from;

  boolean _isAllAnd; // if false, then OR
  Map<Attribute, SortOrder> _orderMap;
  SearchDepth _depth;
  Range _range;
  boolean _moreRowsExist;
  private boolean _ignoreLimit;

  /**
   * Create an initialized but empty DASL statement generator
   * @param criteria list of criterion underlying the search
   */
  public DaslQuery(List<SearchCriterion> criteria)
  {
    _from = null;
    _depth = SearchDepth.INFINITY;
    _ignoreLimit = IGNORE_LIMIT_DEFAULT;
    // A non-null list is kept, not copied, so the adds below and addCriterion also change the
    // caller's list. The list must therefore accept add.
    _criteria = (criteria == null) ? new LinkedList<SearchCriterion>() : criteria;
    _isAllAnd = true;
    _orderMap = new LinkedHashMap<Attribute, SortOrder>();
    // (-1, -1) marks an undefined range, and isValid returns false for it.
    _range = new Range(-1, -1);
    _moreRowsExist = false;
  }
  /**
   * Create an initialized but empty DASL statement generator
   * @param from path to search from
   * @param basicSearchString name of file to search for
   * @param criteria list of additional criterion underlying the search
   */
  public DaslQuery(String from, String basicSearchString, List<SearchCriterion> criteria)
  {
    this(criteria);
    _from = from;
    if (StringUtil.notEmpty(basicSearchString))
    {
      List<SearchCriterion> basicCriteria = new ArrayList<SearchCriterion>();
      basicCriteria.add(new SearchContainsCriterion(basicSearchString));
      // Also search the comments
      basicCriteria.add(new SearchCommentsContainsCriterion(basicSearchString));
      // Wildcard match on the name
      basicCriteria.add(new SearchCriterion(Attribute.Name, basicSearchString, Operator.LIKE_WILDCARD));
      // The basic search string matches on contents, comments or name, combined with OR.
      _criteria.add(new SearchJunctionCriterion(basicCriteria, false));
    }
    // Exclude the search root itself from the results
    if (StringUtil.notEmpty(from))
    {
      // The search root itself is excluded from the results.
      _criteria.add(new SearchCriterion(Attribute.FullPath, from, Operator.IS_NOT_EQUAL));
    }
  }

  public DaslQuery(String from, List<SearchCriterion> criteria)
  {
    this(from, null, criteria);
  }

    public DaslQuery(String from)
    {
        // The cast selects the (String, String) constructor, because an uncast null would be
        // ambiguous with the (String, List) one.
        this(from, (String)null);
    }

    public DaslQuery(String from, String basicSearchString)
    {
        this(from, basicSearchString, null);
    }

  /**
   * Adds a DaslSearchCriterion or junction to the current search junction
   * @param criterion the expression terminus
   */
  public void addCriterion(SearchCriterion... criterion)
  {
    for(SearchCriterion c : criterion)
    {
      CollectionUtils.add(_criteria, c);
    }
  }

  /**
   * Adds the given sort order for each of the given attributes
   * @param order an ASC or DESC clause
   * @param sortFieldNames Queries attrs to order by.
   */
  public void addSortClause(SortOrder order, Attribute ...sortFieldNames)
  {
    for(Attribute sortFieldName : sortFieldNames)
    {
      // LinkedHashMap keeps insertion order, so the first attribute added sorts first. Adding the
      // same attribute again changes its order but keeps its position.
      _orderMap.put(sortFieldName, order);
    }
  }

  /**
   * Sets the search depth
   *
   * @param depth the desired depth
   */
  public void setDepth(SearchDepth depth)
  {
    this._depth = depth;
  }

  /**
   * Sets the indicator for whether the search limit should be ignored.
   *
   * @param ignoreLimit true if the search limit should be ignored.
   */
  public void setIgnoreLimit(boolean ignoreLimit)
  {

      this._ignoreLimit = ignoreLimit;
  }

    /**
     * Retrieves the indicator for whether the search limit should be ignored.
     *
     * @return true if search limit ignored, false if not
     */
    public boolean getIgnoreLimit()
    {
        return _ignoreLimit;
    }

  /**
   * Retrieves the indicator for whether all the criterion
   * used in the search ends in AND.  If false, the end will be an OR.
   *
   * @return true if search criteria ends in AND, false if in OR
   */
  public boolean getIsAllAnd()
  {
    return _isAllAnd;
  }

  /**
   * Sets the indicator that determines if the search criteria ends in an AND
   * or an OR.
   *
   * @param isAllAnd true if search criteria ends in an AND, false if an OR
   */
  public void setIsAllAnd(boolean isAllAnd)
  {
    this._isAllAnd = isAllAnd;
  }

  /**
   * Retrieves the path of the directory we want to search from
   *
   * @return the location
   */
  public String getFrom()
  {
    return _from;
  }

  /**
   * Sets the path of the directory we want to search from
   *
   * @param from the location
   */
  public void setFrom(String from)
  {
    this._from = from;
  }

  public Range getRange()
  {
    return _range;
  }

  public void setRange(Range range)
  {
    // Null resets the range to undefined, so getRange never returns null.
    this._range = range != null ? range : new Range(-1, -1);
  }

  public boolean doMoreRowsExist()
  {
    // This is set only by a completed execution whose result set was non-null, and is false before
    // that.
    return _moreRowsExist;
  }

  public static List<FileSystemEntry> executeDASL(DaslQuery daslQuery, Context ctx)
    throws Exception
     {
      return executeDASLAndProcessResults(daslQuery, ctx, null);
     }

  public static List<FileSystemEntry> executeDASLAndProcessResults(DaslQuery daslQuery, Context ctx, FileSystemEntryProcessor processor)
    throws Exception
    {
    List<FileSystemEntry> results = new ArrayList<FileSystemEntry>();

    // XML generation runs outside the try, so its exceptions propagate unwrapped.
    DaslStatement daslStatement = new DaslStatement(DaslXmlGenerator.getInstance(daslQuery).getXML(), ctx);

    try
    {
      DaslResultSet daslResult = null;
      daslResult = daslStatement.executeDaslQuery(false, true);

      if(daslResult != null)
      {
        while(daslResult.nextEntry())
        {
          FileSystemEntry nextEntry = daslResult.getCurrentEntry();
          if (null == processor)
          {
            results.add(nextEntry);
          }
          else
          {
            processor.process(nextEntry);
          }
        }
        // Without a result set, the flag keeps its previous value.
        daslQuery._moreRowsExist = daslResult.doMoreRowsExist();
        daslResult = null;
      }
    }
    catch(Exception exc)
    {
      // Any failure while executing or iterating is rethrown as PersistenceException.
      throw new PersistenceException("Dasl execution failure", exc);
    }

    // With a processor, entries go to it and are not collected, so this method returns null.
    if (null == processor)
    {
      return results;
    }

    // This runs only after every entry has been processed without error.
    processor.processDirectories();
    return null;
  }

  public static class Range
  {
    public static final int UNDEFINED_POS = -1;
    int startPos;
    int endPos;

    public Range(int start, int end)
    {
      startPos = start;
      endPos = end;
    }

    public boolean isValid()
    {
      // For example, (0, 0) and (2, 5) are valid, while (-1, -1) and (5, 3) are not.
      return (startPos >= 0) && (endPos >= startPos);
    }

    public int getStartPosition()
    {
      return startPos;
    }

    public int getEndPosition()
    {
      return endPos;
    }
  }
}
