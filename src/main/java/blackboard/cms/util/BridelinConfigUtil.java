package blackboard.cms.util;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.bb.api.storageServer.ThreadUtil;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Utility for configuring bridelin, assuming a valid bridelin context has already been retrieved.
 * <br/>
 * 
 * Responsibilities
 *  - Setting default indexing filters for content types
 *  - Making sure the config we set in Bridelin matches bbconfig properties provide by the system admin
 * 
 */
public class BridelinConfigUtil 
{
	@VisibleForTesting
	static final String FULLTEXT_INDEXING_FILTER_FILE = "config/internal/bridelin-indexing-filter.txt";
	
	/**
	 * Replaces the mime types excluded from indexing with the defaults read from
	 * the indexing filter file. Reads the file from disk on every call.
	 * 
	 * @param ctx
	 * @throws BridelinException 
	 */
	public static void setDefaultMimeTypesExcludedFromIndexing(Context ctx) throws BridelinException
	{	
		// Read default excluded content types from file
		List<String> excludedList = BridelinConfigUtil.sanitizeStringItemList( getDefaultFulltextIndexingFilter() ); 
		// The whole exclusion list is replaced by the file's entries, with blanks dropped and each
		// entry trimmed.
		setBridelinMimeTypesNotToIndex(excludedList, ctx);
	}
	
	/**
	 * Appends the default mime types read from the indexing filter file to those
	 * already excluded from indexing. Reads the file from disk on every call.
	 * 
	 * @param ctx
	 * @throws BridelinException 
	 */
	public static void appendDefaultMimeTypesExcludedFromIndexing(Context ctx) throws BridelinException
	{	
		// Read default excluded content types from file
		List<String> requestedList = BridelinConfigUtil.getDefaultFulltextIndexingFilter(); 
		appendMimeTypesExcludedFromIndexing(requestedList, ctx);
	}
	
	/**
	 * Adds the given mime types to the ones bridelin already excludes from indexing.
	 * 
	 * @param mimetypes
	 * @throws BridelinException
	 */
	@VisibleForTesting
	static void appendMimeTypesExcludedFromIndexing(List<String> mimetypes, Context ctx) throws BridelinException 
	{
		Parameter excludedParam = Parameters.getGlobalParameter( Parameters.MIME_TYPES_NOT_TO_INDEX );
		
		// The existing exclusions are stored as a single comma-separated parameter value.
		List<String> excludedList = new ArrayList<String>( BridelinConfigUtil.sanitizeStringItemList(
				BridelinConfigUtil.parseListFromString( excludedParam.getValue() ) ) ); 
		
		for(String toBeExcluded : BridelinConfigUtil.sanitizeStringItemList(mimetypes))
		{
			// Duplicates are checked after sanitising, against entries that have been
			// trimmed.
			if( ! excludedList.contains(toBeExcluded) ) 
				excludedList.add(toBeExcluded);
		}

		// Write out the resulting appended list of mimetypes
		BridelinConfigUtil.setBridelinMimeTypesNotToIndex(excludedList, ctx);
		
	}
	
	/**
	 * Reads the default indexing filter file.
	 * 
	 * @return the lines of the file, or an empty list if the file does not exist
	 */
	private static List<String> getDefaultFulltextIndexingFilter()
	{
		List<String> filterItems = new ArrayList<String>();
		
		try 
		{
			File indexingFile =  ConfigurationServiceFactory.getInstance()
										.resolveFile(FULLTEXT_INDEXING_FILTER_FILE, true);
			
			if( indexingFile.exists() ) 
			{
				filterItems = FileUtilEx.readLinesFromFile(indexingFile, true, true);
			}
			
			return filterItems;
		}
		catch (Exception exc) 
		{
			// Any failure, including a failure to resolve the file, is rethrown unchecked.
			throw new NestedRuntimeException(exc);
		}
	}
	
	
	
	/**
	 * Parse a list of string items from a comma separated string
	 * 
	 * @param str string of comma separated items
	 * @return list of strings
	 */
	@VisibleForTesting
	static List<String> parseListFromString(String str)
	{
		List<String> list;
		
		// A null or whitespace-only input gives an empty, modifiable list. The trimmed value is
		// kept for the split.
		if(str == null || StringUtil.isEmpty((str = str.trim())))
		{
			list = new ArrayList<String>();
			return list;
		}
		
		// Items are not trimmed, and trailing empties are dropped: "a, b,,c," gives ["a", " b",
		// "", "c"].
		String[] items = str.split(",");
		
		// Copied because Arrays.asList is fixed-size, and callers add to this list.
		return new ArrayList<String>(Arrays.asList(items));		
	}
	
	/**
	 * Wrapper for writing the currently excluded mime types
	 * out to bridelin, note that the call to get the admin context has already
	 * been called and is passed in by the caller
	 * 
	 * @param excludedList
	 * @throws BridelinException
	 */
	@VisibleForTesting
	static void setBridelinMimeTypesNotToIndex(List<String> excludedList, Context ctx) throws BridelinException
	{
		String excludedMimeTypes = StringUtil.join(excludedList, ",");
		
		Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).setParameterValue(excludedMimeTypes, ctx);
	}
	
	/**
	 * Return a new List in which any null or empty items are removed, as well as trimming 
	 * whitespace off of any strings.
	 * 
	 * @param list
	 * @return
	 */
	@VisibleForTesting
	static List<String> sanitizeStringItemList(List<String> list)
	{
		// Returns a new list. Nulls are removed before trim so that trim never sees null. A null
		// list throws.
		return list
				.stream()
				.filter( s -> s != null)
				.map(String::trim)
				.filter(StringUtil::notEmpty)
				.collect(Collectors.toList());
	}
	

	/**
	 * Set the number of parsers from a bbconfig.appserver.bridelin.parser.threads prop
	 * 
	 * @throws BridelinException
	 */
	public static void setContentParsersFromBbConfig(Properties props, Context ctx) throws BridelinException 
	{
		int parserThreadCount = 1;
		
    	try{
    		// A missing property gives 1. A value that is not an integer, including one with
    		// spaces, is logged and also gives 1. Zero and negative numbers are passed on
    		// unchanged.
    		parserThreadCount = Integer.parseInt( props.getProperty("bbconfig.appserver.bridelin.parser.threads", "1"));
    	}
    	catch( NumberFormatException nfe ) {
    		LogServiceFactory.getInstance().logError("Failed BridelinConfigUtil.setContentParsersFromBbConfig, invalid config for: bbconfig.appserver.bridelin.parser.threads (defaults to 1)" , nfe);
    	}
        
        ThreadUtil.setNumberOfContentParsers(parserThreadCount, ctx);
	}
	
}
