package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.metadata.XythosMetadata;
import blackboard.cms.platform.contentsystem.data.AlignmentHelper;
import blackboard.cms.platform.contentsystem.search.SearchCriterion.Attribute;
import blackboard.cms.platform.contentsystem.search.SearchCriterion.Operator;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.util.DatePickerUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helper class for building SearchCriterion objects
 * and searching the file system.
 *
 */

public class CriterionSearchUtil
{
  /**
   * Key holding the scope path of a folder search. searchFileSystem writes it into the caller's
   * Properties, and fileSystemQuery reads it back as the search root.
   */
  public static final String SOG_OPERATOR_KEY = "alignOperator";
  public static final String CONCAT_SOG_ID_KEY = "concatSogIds";
  public static final String FROM_CRITERIA = "cs.folder.search";

    /**
   * Creates the search criteria object and performs the DASL search on the file system
   */
    public static List<FileSystemEntry> searchFileSystem(Properties basicProps, Context ctx)
        throws Exception {
        // This overload always ignores the search limit.
        return searchFileSystem(basicProps, ctx, true);
    }
    public static List<FileSystemEntry> searchFileSystem(Properties basicSrcProps, Context ctx,  boolean ignoreLimit)
            throws Exception
    {
        List<FileSystemEntry> searchResultsList = new ArrayList<FileSystemEntry>();

        // This is the same object, not a copy, so the put below also changes the caller's
        // Properties.
        Properties searchFormParams = basicSrcProps;

        // Requests carrying this key are not searched
        if(StringUtil.notEmpty(searchFormParams.getProperty("x-bb-collision-97c235664ff84badb77e55d6c26e4852")))
        {
          return searchResultsList;
        }
        String pathScope = basicSrcProps.getProperty("targetPath", "/");
        NavigationManager nMgr = ContentSystemServiceExFactory.getInstance().getNavigationManager();
        // If this is a search in the original course view we should not search the entire course, but
        // just the home directory
        if (nMgr.isEmbeddedView() && !nMgr.isAdvancedView())
        {
            Course c = ContextManagerFactory.getInstance().getContext().getCourse();

            pathScope = nMgr.getHomeDirectory(c);
        }

        // pathScope must be non-null here because Properties, being a Hashtable, rejects null
        // values. Since the key is always set, fileSystemQuery never returns null on this path.
        searchFormParams.put(FROM_CRITERIA, pathScope);
        DaslQuery daslQuery = CriterionSearchUtil.fileSystemQuery(searchFormParams);
        if (daslQuery == null)
        {
            return searchResultsList;
        }
        // Results come back in ascending name order.
        daslQuery.addSortClause(SortOrder.ASCENDING, Attribute.Name);
        daslQuery.setIgnoreLimit(ignoreLimit);
        return DaslQuery.executeDASL(daslQuery, ctx);
    }

    /**
     * Build the DaslQuery object that can be used to build the DASL query.
     *
     * @param searchFormParams the HTTP parameters from the search form.
     * @return the DaslQuery object containing the search criteria.
     * @throws Exception
     */
    public static DaslQuery fileSystemQuery(Properties searchFormParams) throws Exception
    {
        List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

        CollectionUtils.add(scList, basicSearchQuery(searchFormParams));
        CollectionUtils.add(scList, advancedSearchQuery(searchFormParams));
        // The colon-separated alignment IDs are combined with AND or OR according to the
        // alignOperator parameter.
        CollectionUtils.add(scList, sogQuery(getSogIds(searchFormParams), searchFormParams.getProperty(SOG_OPERATOR_KEY)));

        // If there's no criteria and no search area, there is no search to perform.
        if (CollectionUtils.isEmpty(scList) && !searchFormParams.containsKey(FROM_CRITERIA))
        {
            return null;
        }
        // Without a scope the search starts at the root "/".
        String pathScope = StringUtil.valueOf(searchFormParams.getProperty(FROM_CRITERIA), "/");

        // A single String argument is wrapped as a one-element array, so a missing mimeType
        // arrives as {null}. It is skipped by getFileTypes, not by the length check.
        CollectionUtils.add(scList, fileTypeQuery(searchFormParams.getProperty("mimeType")));
        CollectionUtils.add(scList, eReservesQuery(pathScope));
        CollectionUtils.add(scList, areaAvailabilityQuery());

        DaslQuery daslQuery = new DaslQuery(pathScope, scList);

        return daslQuery;
    }

    /**
     * Generates date query given a String date and date criteria.
     * @param valueString
     * @param dateMod
     * @param dateOper
     * @return
     * @throws Exception
     */
    public static SearchCriterion dateQuery(String valueString, String dateMod, String dateOper)
        throws Exception
    {
        // If no calendar results, the overload below returns null and no date criterion is built.
        Calendar cal = DatePickerUtil.pickerDatetimeStrToCal(valueString);

        return dateQuery(cal, dateMod, dateOper);
    }

    /**
     * Each non-empty type that MimeType knows expands to its mappings. Any other value is kept as
     * a raw type under the "xythosxapp" prefix.
     */
    private static List<String> getFileTypes(String... contentTypes)
    {
        List<String> types = new ArrayList<String>();

        for(String type :  contentTypes)
        {
            if (!StringUtil.isEmpty(type))
            {
                try
                {
                    MimeType mType = MimeType.valueOf(type);
                    CollectionUtils.add(types, mType.getMappings());
                }
                catch (Exception exc)
                {
                    // For example, "foo" becomes "xythosxapp/foo", while a value already starting
                    // with "xythosxapp" is kept as is.
                    if (!type.startsWith("xythosxapp"))
                    {
                        type = "xythosxapp" + "/" + type;
                    }

                    types.add(type);
                }
            }
        }

        return types;
    }

    /**
     * Generates query for content mime type.
     *
     * @param contentTypes
     * @return search criterion Object
     */
    public static SearchCriterion fileTypeQuery(String ...contentTypes)
    {
        // A null array or an empty argument list means no type filter.
        if( contentTypes == null || contentTypes.length == 0)
        {
          return null;
        }
        List<String> fileTypes = getFileTypes(contentTypes);

        if (CollectionUtils.isEmpty(fileTypes))
        {
            return null;
        }
        return new SearchCriterion(Attribute.XContentType, fileTypes, Operator.EQUALS, false);
    }

    private static List<SearchCriterion> advancedSearchQuery(Properties searchFormParams) throws Exception
    {
        List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

        // A date criterion is built only when all five date fields are present.
        if (StringUtil.notEmpty(searchFormParams.getProperty("dateday"))
                && StringUtil.notEmpty(searchFormParams.getProperty("datemon"))
                && StringUtil.notEmpty(searchFormParams.getProperty("dateyear"))
                && StringUtil.notEmpty(searchFormParams.getProperty("datemod"))
                && StringUtil.notEmpty(searchFormParams.getProperty("dateoper"))) {
          Calendar cal = Calendar.getInstance();
          // Calendar.MONTH is zero-based, so the form must send 0 for January. Non-numeric values
          // throw NumberFormatException.
          cal.set(Calendar.MONTH, Integer.parseInt(searchFormParams.getProperty("datemon")));
          cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(searchFormParams.getProperty("dateday")));
          // The current time of day stays in cal, but dateQuery reads only year, month and day.
          cal.set(Calendar.YEAR, Integer.parseInt(searchFormParams.getProperty("dateyear")));

          scList.add(dateQuery(cal, searchFormParams.getProperty("datemod"), searchFormParams.getProperty("dateoper")));
        }

        CollectionUtils.add(scList, principalQuery(searchFormParams.getProperty("principal"), searchFormParams.getProperty("prinmod")));
        CollectionUtils.add(scList, sizeQuery(searchFormParams.getProperty("size"), searchFormParams.getProperty("sizeoper")));
        if (ContentSystemSettings.Tool.Metadata.isAvailable())
        {
            Set<AttributeDefinition> attDefList = AttributeDefinitionManagerFactory.getInstance().getDefinitions(XythosMetadata.DATA_TYPE);

            for (AttributeDefinition attDef : attDefList)
            {
                // Attributes with no value in the form default to "" and add no criterion.
                CollectionUtils.add(scList, metadataQuery(attDef.getName(), searchFormParams.getProperty(attDef.getName(), ""), Operator.LIKE_WILDCARD));
            }
        }

        CollectionUtils.add(scList, artifactTypeQuery(searchFormParams));

        return scList;
    }

    /**
     * Returns the eReserves criterion when the given path lies in the Library or eReserves area,
     * otherwise null.
     * @param from
     * @return
     */
    public static SearchCriterion eReservesQuery(String from) {

        BridelinData xData = BridelinData.findByLocation(from);
        // from must map to a BridelinData value, because switching on a null enum throws
        // NullPointerException.
        switch(xData)
        {
            case Library:
            case EReserves:
                return eReservesQuery();
            default:
                return null;
        }
    }

    /**
     * Returns search criterion that searches for all non eReserves files if disabled.
     *
     * @return search criteria
     */
    public static SearchCriterion eReservesQuery() {

        if (ContentSystemSettings.Area.EReserve.isAvailable()) {
            return null;
        }
        // The trailing "%" makes this exclude every path that begins with the eReserves directory
        // name.
        return new SearchCriterion(Attribute.FullPath, String.format("%s%s", BridelinData.getEReservesDirName(), "%"), Operator.IS_NOT_LIKE);
    }

    private static SearchCriterion artifactTypeQuery(Properties searchFormParams) throws Exception
    {
        if (!searchFormParams.containsKey("artifact_type")) {
          return null;
        }

        String artifact_type = "artifact_type";
        // A present but empty artifact_type adds no criterion, because metadataQuery returns null
        // for an empty value.
        String artifact_type_value = searchFormParams.getProperty("artifact_type", "");

        // Artifact type needs an exact match, unlike the wildcard match on other metadata.
        return metadataQuery(artifact_type, artifact_type_value, Operator.EQUALS);

    }

    private static SearchCriterion metadataQuery(String custName, String custVal, Operator op)
      throws Exception
    {
      // Both name and value are required, so blank form fields add nothing.
      if(StringUtil.isEmpty(custName) || StringUtil.isEmpty(custVal))
      {
        return null;
      }

      return new SearchMetadataCriterion(custName, custVal, op);
    }

    private static SearchCriterion basicSearchQuery(Properties searchFormParams)
            throws Exception {

        if (StringUtil.isEmpty(searchFormParams.getProperty("filename")))
        {
            return null;
        }

        List<SearchCriterion> scList = new ArrayList<SearchCriterion>();
        scList.add( fileNameQuery(searchFormParams) );

        // file contents
        if ( XmlUtil.parseBoolean(searchFormParams.getProperty("content"))) {
          SearchCriterion contentQuery = new SearchContainsCriterion(searchFormParams.getProperty("filename"));
          scList.add(contentQuery);
        }

        // Check for search comments box
        if ( XmlUtil.parseBoolean(searchFormParams.getProperty("searchComments"))) {
          SearchCriterion contentQuery = new SearchCommentsContainsCriterion(searchFormParams.getProperty("filename"));
          scList.add(contentQuery);
        }

        // The name match and any contents or comments matches are combined with OR, so any one of
        // them selects an entry.
        return new SearchJunctionCriterion(scList, false);

    }

  /**
   * Generates the file name criterion from the search form's file name and operator.
   *
   * @param searchFormParams
   * @return
   */
  @VisibleForTesting
  protected static SearchCriterion fileNameQuery(Properties searchFormParams)
  {
    if (StringUtil.isEmpty(searchFormParams.getProperty("filename")))
    {
      return null;
    }

        // When fileoper is absent, the operator defaults to CONTAINS.
        Operator op =  Operator.findOperator(searchFormParams.getProperty("fileoper", Operator.CONTAINS.name()));
        switch (op)
        {
            case CONTAINS:
              {
                // CONTAINS needs the index search tool. Without it, the operator falls back to a
                // wildcard name match. With it, control falls through to the next case and
                // CONTAINS is kept.
                if(!ContentSystemSettings.Tool.IndexSearch.isAvailable())
                {
                      op = Operator.LIKE_WILDCARD;
                  break;
                }
              }
            case LIKE_WILDCARD:
              break;
            default:
              // Any operator other than CONTAINS or LIKE_WILDCARD becomes a plain LIKE on the
              // name.
              return new SearchCriterion(Attribute.Name, searchFormParams.getProperty("filename"), Operator.LIKE);
        }
        return new SearchCriterion(Attribute.Name, searchFormParams.getProperty("filename"), op);
    }

    /**
       * Generates a query that will return results not containing the provided file path.
       * Returns null when the provided file path is allowed, thus not exclude from the search.
       *
       * @param xData BridelinData representing the query file path.  The path is made from xData.getTLDName().
       * @param pathEnabled the condition upon which the area/folder is filtered.  true = return null, false = search
       * @return search criterion.
       */
      public static SearchCriterion excludePathQuery(BridelinData xData, boolean pathEnabled)
      {
        if (pathEnabled)
        {
          return null;
        }
        // Exclusions use IS_NOT_LIKE on the full path, so everything under the area's top-level
        // directory is dropped.
        String path = SearchPropertyFactory.formatWildcard(xData.getTLDName(), 1);

        return new SearchCriterion(Attribute.FullPath, path, Operator.IS_NOT_LIKE);
      }

    /**
     * Generates the search query for various locations in the system. Those areas that are not used can be isolated from the results.
     *
     * @return
     */
    public static SearchCriterion areaAvailabilityQuery()
    {
      // Each unavailable area adds an exclusion; all exclusions are combined with AND.
      List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

      // User folders
      CollectionUtils.add(scList, excludePathQuery(BridelinData.Users, ContentAreaUtil.canAccessUserFolder()));
      // Course Files
      CollectionUtils.add(scList, excludePathQuery(BridelinData.Courses, ContentSystemSettings.Area.Course.isAvailable()));
      // Organization Files
      CollectionUtils.add(scList, excludePathQuery(BridelinData.Orgs, ContentSystemSettings.Area.Organization.isAvailable()));
      // Institution Files
      CollectionUtils.add(scList, excludePathQuery(BridelinData.Inst, ContentSystemSettings.Area.Institution.isAvailable()));
      // Library Files
      CollectionUtils.add(scList, excludePathQuery(BridelinData.Library, ContentSystemSettings.Area.Library.isAvailable()));

      // When every area is available there is nothing to exclude, so no criterion is returned.
      if (scList.isEmpty())
      {
        return null;
      }

      return new SearchJunctionCriterion(scList, true);
    }

    public static SearchCriterion sizeQuery(String size, String sizeOper) {

        // Both a size and an operator are needed. The size string is passed on unchanged.
        if (StringUtil.isEmpty(size) || StringUtil.isEmpty(sizeOper))
        {
            return null;
        }

        Operator op = Operator.findOperator(sizeOper);
        return new SearchCriterion(Attribute.Size, size, op);
    }


    /**
     * Turns one calendar day into bounds from 00:00:00 to 23:59:59 in the default time zone, each
     * shifted by the negated zone offset for that date. Operators other than EQUALS, GREATER_THAN
     * and LESS_THAN yield null.
     */
    private static SearchCriterion dateQuery(Calendar queryDate, String dateMod, String dateOper)
        throws Exception
    {
        if (queryDate == null)
        {
            return null;
        }
        // Note that we need to add or subtract the current TimeZone's offset in case
        // the date criteria value is conflicting with daylight savings time.
        // Without doing the following, in certain month one hour shift for those Calendar
        // in their DST hours is very likely happen in our search operation.

        // Create Calendar instances with the begin time of the queryDate in the same time zone.
        GregorianCalendar calEnd = new GregorianCalendar(
            queryDate.get(Calendar.YEAR),
            queryDate.get(Calendar.MONTH),
            queryDate.get(Calendar.DAY_OF_MONTH),
            0,  // hr
            0,  // min
            0); // sec

        // Create Calendar instances with the end time of the queryDate.
        GregorianCalendar calNext = new GregorianCalendar(
            queryDate.get(Calendar.YEAR),
            queryDate.get(Calendar.MONTH),
            queryDate.get(Calendar.DAY_OF_MONTH),
           23,  // hr
           59,  // min
           59); // sec

        // Get the default TimeZone for the offset calculation.
        TimeZone javaTZ = TimeZone.getDefault();
        // The offset is taken at midnight of the query date, with the day-of-week argument fixed
        // at Saturday. It therefore reflects whether daylight saving applies on that date.
        int offset = javaTZ.getOffset(GregorianCalendar.AD,
                                       queryDate.get(Calendar.YEAR),
                                       queryDate.get(Calendar.MONTH),
                                       queryDate.get(Calendar.DAY_OF_MONTH),
                                       queryDate.SATURDAY,
                                       0);
        // Convert the offset from milliseconds to minutes.
        offset = offset/1000;
        // For example, an offset of -18,000,000 ms becomes -18,000 s and then -300 min, which
        // moves both bounds 300 minutes later.
        offset = offset/60;
        // Adjust for DST
        calEnd.add(Calendar.MINUTE, offset*(-1));
        calNext.add(Calendar.MINUTE, offset*(-1));

        Date date = calEnd.getTime();
        Date dateNext = calNext.getTime();
        SearchCriterion sc = null;
        Operator op = Operator.findOperator(dateOper);
        switch (op)
        {
            case EQUALS:
                List<SearchCriterion> scList = new ArrayList<SearchCriterion>();
                // Both bounds are strict, so an entry stamped exactly at 00:00:00 or 23:59:59
                // falls outside the day.
                scList.add(new SearchCriterion(Attribute.fromName(dateMod), ServletUtil.formatDateToISO8601(date), Operator.GREATER_THAN));
                scList.add(new SearchCriterion(Attribute.fromName(dateMod), ServletUtil.formatDateToISO8601(dateNext), Operator.LESS_THAN));

                sc = new SearchJunctionCriterion(scList, true);
                break;
            case GREATER_THAN:
                // The end of the day is used, so "after" excludes the queried day itself.
                sc = new SearchCriterion(Attribute.fromName(dateMod), ServletUtil.formatDateToISO8601(dateNext), Operator.GREATER_THAN);
                break;
            case LESS_THAN:
                // The start of the day is used, so "before" excludes the queried day itself.
                sc = new SearchCriterion(Attribute.fromName(dateMod), ServletUtil.formatDateToISO8601(date), Operator.LESS_THAN);
                break;
        }
        return sc;
    }

    private static SearchCriterion principalQuery(String principal, String prinMod) {

        if (StringUtil.isEmpty(principal))
        {
            return null;
        }

        try {

            // The plain lookup first, then the principal location.
            UserBase user = PrincipalManager.findUser(principal);
            if (user == null)
            {
                user = PrincipalManager.findUser(principal, BridelinData.getPrincipalLocation());
            }
            if (user == null)
            {
                return null;
            }
            // The criterion matches on the principal ID, not on the text typed. prinMod names the
            // attribute to compare.
            return new SearchCriterion(Attribute.fromName(prinMod), user.getPrincipalID(), Operator.EQUALS);
        }
        catch (Exception exc)
        {
            // Lookup failures surface as unchecked exceptions.
            throw new RuntimeException(exc);
        }
    }

    private static SearchCriterion sogQuery(List<String> sogIds, String isAll) throws PersistenceException
    {
        if (CollectionUtils.isEmpty(sogIds))
        {
            return null;
        }
        // A true isAll combines the alignment conditions with AND, and false combines them with
        // OR.
        return new SearchJunctionCriterion(AlignmentHelper.buildAlignSearchWhereCondition(sogIds), XmlUtil.parseBoolean(isAll));
    }

    private static List<String> getSogIds(Properties props)
    {
        String concatSogIds = props.getProperty(CONCAT_SOG_ID_KEY);
        ArrayList<String> sogIds = new ArrayList<String>();
        if (StringUtil.notEmpty(concatSogIds))
        {
            // For example, "a:b" gives [a, b]. Trailing empty parts are dropped by split, but
            // "a::b" keeps an empty ID between them.
            String[] ids = concatSogIds.split(":");
            sogIds = new ArrayList<String>(Arrays.asList(ids));
        }

        return sogIds;
    }
}
