package blackboard.cms.util;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.resolver.ResolverComponent;
import blackboard.util.resolver.StringResolverUtil;
import blackboard.util.resolver.UserResolver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Content system settings kept in the system registry
 */
public class  CSConfig
{
    /** Cached bundle manager */
    private static BundleManager _bundleManager = null;

    ////////////////////////////////
    // CONFIG KEY CONSTANTS
    ////////////////////////////////

    private static final String BBCMS_APPLICATION                           = "bbcms";

    // non editable
    private static final String BUILD_VERSION                               = "bbcms_build_version";
    /**
     * Build version, schema version and install date have only getters here. Their values are
     * written elsewhere.
     */
    private static final String SCHEMA_VERSION                              = "bbcms_schema_version";
    private static final String INSTALL_DATE                                = "bbcms_install_date";

	// editable config settings
	private static final String COPY_ERESERVES_LINK_CHECK_ENABLED 	        = "bbcms_enable_copy_ereserves_link_check";
    /**
     * These strings are the keys stored in the system registry. Renaming one, including the
     * "custommetadat" spellings, orphans any value already saved under the old key.
     */
    private static final String CONTENT_COLLECTION_VIEW_ENABLED             = "bbcms_enable_content_collection_view";
    private static final String SHOW_INDEX_SEARCHING_ALT                    = "bbcms_show_index_search_alt";

    //Querying Constants for retrieving from SystemRegistryUtil
    private static final String CUSTOMMETADATA_DISPLAYNAME                  = "bbcms_custommetadat_displayname";
    private static final String CUSTOMMETADATA_NAMESPACE                    = "bbcms_custommetadat_namespace";
    private static final String CONTENT_METADATA_AUTHOR_ENABLED             = "bbcms_enable_author_metadata";
    private static final String CONTENT_METADATA_GENERAL_ENABLED            = "bbcms_enable_content_metadata_general";
    private static final String CONTENT_METADATA_IMS_ENABLED                = "bbcms_enable_content_metadata_ims";
    private static final String CONTENT_METADATA_DUBLINCORE_ENABLED         = "bbcms_enable_content_metadata_dublincore";
    private static final String CONTENT_METADATA_CUSTOM_ENABLED             = "bbcms_enable_content_metadata_custom";
    private static final String CONTENTLIST_PAGERECORDS                     = "bbcms_contentlist_pagerecords";
    private static final String CONTENTMENU_EXPANDCOLLAPSE_AVAIL            = "bbcms_contentmenu_expandcollapse_avail";
    private static final String CONTENTMENU_REFRESH_AVAIL                   = "bbcms_contentmenu_refresh_avail";

    /**
     * Kept as a String because the size and duration settings are stored and returned as text.
     * "-1" is their default and means no limit.
     */
    public static final String UNLIMITED_QUOTA                              = "-1";
    private static final String COURSE_FILE_MAX_SIZE                        = "bbcms_course_file_max_size";
    private static final String ORG_FILE_MAX_SIZE                        = "bbcms_org_file_max_size";
    private static final String CONTENTMENU_VIEW                            = "bbcms_contentmenu_view";
    private static final String PRIVACY_SETTINGS_RESPECTUSER                = "bbcms_privacysettings_respectuser";

    private static final String AUTH_USE_PERSIST_COOKIES                    ="bbcms_auth_use_persist_cookies";

    // Full Text Settings
    private static final String FULLTEXT_HOUR                               = "bbcms_fulltext_hour";
    private static final String FULLTEXT_DURATION                           = "bbcms_fulltext_duration";
    private static final String FULLTEXT_LAST_RUN_STARTED                   = "bbcms_fulltext_last_run_started";
    private static final String FULLTEXT_LAST_RUN_FINISHED                  = "bbcms_fulltext_last_run_finished";
    private static final String FULLTEXT_LAST_RUN_STATUS                    = "bbcms_fulltext_last_run_status";

    // uncategorized folder name
    private static final String LOCATALOG_UNCATEGORIZED_NAME                = "bbcms_locatalog_uncategorized_name";

    // lo catalog availability
    private static final String TOOL_AVAIL_EXT_LOCATALOG                    = "bbcms_tool_avail_ext_locatalog";
    private static final String TOOL_AVAIL_SUBMIT_EXT_LOCATALOG             = "bbcms_tool_avail_submit_ext_locatalog";

    // recycle bin size
    public static final String DEFAULT_RECYCLE_BIN_SIZE                    = UNLIMITED_QUOTA;


    //////////////////////////
    // Enable/Disable Content System
    //////////////////////////

    /**
     * To Check Whether Content System is enabled or not (System wide)
     * @return true if Content System is enabled, false otherwise
     */
    public static boolean isContentSystemEnabled()
    {
        // The enabled state lives on the "bbcms" navigation application, not in the system
        // registry like the other settings.
        return NavigationApplicationUtil.isSysAppEnabled(BBCMS_APPLICATION);

    }

    /**
     * To Enable/Disable Content System
     * @param isEnabled true to enable content system, false to disable
     */
    public static void setContentSystemEnabled(boolean isEnabled)
        throws PersistenceException, ValidationException
    {
        NavigationApplicationDbLoader navAppLoader = NavigationApplicationDbLoader.Default.getInstance();
        NavigationApplicationDbPersister naPersister = NavigationApplicationDbPersister.Default.getInstance();

        NavigationApplication navAppContentSystemTool = navAppLoader.loadByApplication(BBCMS_APPLICATION);

        Mask maskContentSystemTool = navAppContentSystemTool.getIsEnabledMask();

        // Mask positions 1, 2 and 4 always receive the same value, so enabling or disabling
        // switches all three together.
        maskContentSystemTool.setValue(1, isEnabled);
        maskContentSystemTool.setValue(2, isEnabled);
        maskContentSystemTool.setValue(4, isEnabled);
        // The change is persisted at once, with no further step needed.
        naPersister.persist(navAppContentSystemTool);
    }

    ////////////////////////////////
    // GETTERS/SETTERS FOR CONFIG ITEMS
    ////////////////////////////////

    // Getters

    /**
     * Get the BundleManager
     */
    private static BundleManager getBundleManager()
    {
        // Lazily cached without locking. Two first callers may both ask the factory, and the last
        // assignment is kept.
        if (null == _bundleManager)
            _bundleManager = BundleManagerFactory.getInstance();
        return _bundleManager;
    }

    /**
     * Get uncategorized folder name
     * @return String - uncategorized LO folder name
     */
    public static String getLOCatalogUncategorizedName()
    {
        // The localized default is looked up on every call, even when a stored name exists,
        // because the argument is evaluated before getString.
        return getString(LOCATALOG_UNCATEGORIZED_NAME, getBundleManager().getBundle("cs_common").getString("csterms.uncategorized"));
    }

    /**
     * set uncategorized folder name
     * @param strName - uncategorized LO folder name
     */
    public static void setLOCatalogUncategorizedName(String strName)
    {
        setString(LOCATALOG_UNCATEGORIZED_NAME, strName);
    }

    public static String getFullText_Hour()
    {
        return getString(FULLTEXT_HOUR, "0");
    }

    public static void setFullText_Hour(String strHour)
    {
        setString(FULLTEXT_HOUR, strHour);
    }

    public static String getFullText_Duration()
    {
        // An unset duration reads as "-1", the unlimited value.
        return getString(FULLTEXT_DURATION, UNLIMITED_QUOTA);
    }

    public static void setFullText_Duration(String strDuration)
    {
        setString(FULLTEXT_DURATION, strDuration);
    }

    public static String getFullText_LastRunStatus()
    {
        // The registry holds a cs_common bundle key, not the text itself. A value given to
        // setFullText_LastRunStatus must be such a key, and the default key is "status.notyetrun".
        return getBundleManager().getBundle("cs_common").getString(getString(FULLTEXT_LAST_RUN_STATUS, "status.notyetrun"));
    }

    public static void setFullText_LastRunStatus(String str)
    {
        setString(FULLTEXT_LAST_RUN_STATUS, str);
    }

    public static Calendar getFullText_LastRunStarted()
    {
        // Null means no start time has been stored yet.
        String val = getString(FULLTEXT_LAST_RUN_STARTED, null);

        return val == null ? null : stringToCalendar(val);
    }

    public static void setFullText_LastRunStarted(Calendar cal)
	{
        String calStr = calendarToString(cal);

        setString(FULLTEXT_LAST_RUN_STARTED, calStr);
    }

    public static Calendar getFullText_LastRunFinished()
    {
        String val = getString(FULLTEXT_LAST_RUN_FINISHED, null);

        return val == null ? null : stringToCalendar(val);
    }

    public static void setFullText_LastRunFinished(Calendar cal)
    {
        String calStr = calendarToString(cal);

        setString(FULLTEXT_LAST_RUN_FINISHED, calStr);
    }

    /**
     * The pattern must match calendarToString exactly: month first, then milliseconds after a
     * colon. Text that fails to parse returns null, the same result as a missing value.
     */
    private static Calendar stringToCalendar(String val)
    {
        if (val == null) return null;

        try
        {
            Calendar tempCal;

            tempCal= Calendar.getInstance();

            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat aFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

            tempCal.setTime(aFormat.parse(val));

            return tempCal;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String calendarToString(Calendar cal)
    {
        String strTemp;

        // A null calendar stores null under the key.
        if (cal == null) return null;

        SimpleDateFormat aDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS" );

        // Both directions use the JVM default time zone, so values round-trip consistently on the
        // same server.
        Timestamp theDate = new Timestamp(cal.getTime().getTime());

        strTemp = aDate.format(theDate);
        return strTemp;
    }

    public static boolean getContentCollectionViewEnabled()
    {
        return getBoolean(CONTENT_COLLECTION_VIEW_ENABLED, true);
    }

    /** Sets Whether the content collection view is enabled
     *  @param boolvalue the Boolean value of whether the content collection view is enabled
     */
    public static void setContentCollectionViewEnabled(boolean boolvalue)
    {
      setBoolean(CONTENT_COLLECTION_VIEW_ENABLED, boolvalue);
    }

    /** Sets Whether the content collection view is enabled
     *  @param stringvalue the String form representation of the Boolean value of whether the content collection view is enabled
     */
    public static void setContentCollectionViewEnabled(String stringvalue)
    {
        // Boolean.valueOf is true only for "true" in any letter case. Null or any other text
        // stores false. The same holds for every String setter below.
        setContentCollectionViewEnabled(Boolean.valueOf(stringvalue).booleanValue());
    }

    /**
     * Set if the "show alternative view" should be displayed in the Index
     * @param val
     */
    public static void setShowIndexSearchingAlternative(boolean val)
    {
    	setBoolean(SHOW_INDEX_SEARCHING_ALT, val);
    }

    /**
     * @return get if the "show alternative view" should be displayed in the Index
     */
    public static boolean getShowIndexSearchingAlternative()
    {
    	return getBoolean(SHOW_INDEX_SEARCHING_ALT, true);
    }

	/**
	 * @return Returns the CopyEReserves link check enabled state.
	 */
	public static boolean getCopyEReservesLinkCheckEnabled()
	{
		// Unlike most flags here, this one defaults to false when unset.
		return getBoolean(COPY_ERESERVES_LINK_CHECK_ENABLED, false);
	}

	/**
	 * @param boolvalue The copyEReservesLinkCheckEnabled to set.
	 */
	public static void setCopyEReservesLinkCheckEnabled(boolean boolvalue)
	{
		setBoolean(COPY_ERESERVES_LINK_CHECK_ENABLED, boolvalue);
	}

	/**
	 * @param stringvalue The copyEReservesLinkCheckEnabled to set.
	 */
	public static void setCopyEReservesLinkCheckEnabled(String stringvalue)
	{
		setBoolean(COPY_ERESERVES_LINK_CHECK_ENABLED, Boolean.valueOf(stringvalue));
	}

    /**
     * @return String - the installed version of the content system, null if not available
     */
    public static String getBuildVersion()
    {
        return getString(BUILD_VERSION, null);
    }

    /**
     * @return String - the installed schema version of the content system, null if unknown
     */
    public static String getSchemaVersion()
    {
        return getString(SCHEMA_VERSION, null);
    }


    /**
    * @return Returns date installed for display
    */
    public static String getInstallDate()
    {
        // The localized "unavailable" text is returned when no date is stored, so a caller cannot
        // tell a missing date from a stored one by its type.
        return getString(INSTALL_DATE, getBundleManager().getBundle("cs_common").getString("status.unavailable"));
    }

    /**
     * Get whether use of persistant cookies is enabled
     * @return Returns boolean of whether or not user can use persistant cookies
     */
    public static boolean getAuthUsePersistantCookies()
    {
        return getBoolean(AUTH_USE_PERSIST_COOKIES, false);
    }

    /** Sets Whether the authcookie should use persistant cookies
     *  @param boolvalue the Boolean value for persistant cookies
     */
    public static void setAuthUsePersistantCookies(boolean boolvalue)
    {
      setBoolean(AUTH_USE_PERSIST_COOKIES, boolvalue);
    }

    /** Sets Whether persist cookies are allowed
     *  @param stringvalue the String form representation of the Boolean value of whether persistant cookies should be used
     */
    public static void setAuthUsePersistantCookies(String stringvalue)
    {
        setBoolean(AUTH_USE_PERSIST_COOKIES, Boolean.valueOf(stringvalue));
    }

    /**
     * Get whether Expand All / Collapse All is available
     * @return Returns boolean of whether or not Expand All / Collapse All is available
     */
    public static boolean getContentMenuExpandCollapseAvail()
    {
        return getBoolean(CONTENTMENU_EXPANDCOLLAPSE_AVAIL, false);
    }

    /** Sets Whether Expand All / Collapse All menu items are avaiable to the user
     *  @param boolvalue the Boolean value of whether the Expand All / Collapse All should be avaiable
     */
    public static void setContentMenuExpandCollapseAvail(boolean boolvalue)
    {
      setBoolean(CONTENTMENU_EXPANDCOLLAPSE_AVAIL, boolvalue);
    }

    /** Sets Whether Expand All / Collapse All is avaiable
     *  @param stringvalue the String form representation of the Boolean value of whether the Expand All / Collapse All should be avaiable
     */
    public static void setContentMenuExpandCollapseAvail(String stringvalue)
    {
        setBoolean(CONTENTMENU_EXPANDCOLLAPSE_AVAIL, Boolean.valueOf(stringvalue));
    }

    public static String getCustomMetadataDisplayName()
    {
        BbResourceBundle metadataBundle = getBundleManager().getBundle("cs_metadata");
        // Falls back to the localized custom metadata name from cs_metadata when nothing is
        // stored.
        return getString(CUSTOMMETADATA_DISPLAYNAME, metadataBundle.getString("metadata.custom.name"));
    }

    public static void setCustomMetadataDisplayName(String stringvalue)
    {
        BbResourceBundle metadataBundle = getBundleManager().getBundle("cs_metadata");
        // Null resets the stored value to the localized default. An empty string is stored as
        // given.
        if (stringvalue==null)
            stringvalue = metadataBundle.getString("metadata.custom.name");
        setString(CUSTOMMETADATA_DISPLAYNAME, stringvalue);
    }

    /**
     * @return String representing the namespace used on custom metadata
     */
    public static String getCustomMetadataNameSpace()
    {
        BbResourceBundle metadataBundle = getBundleManager().getBundle("cs_metadata");
        // Falls back to the default namespace from cs_metadata when nothing is stored.
        return getString(CUSTOMMETADATA_NAMESPACE, metadataBundle.getString("metadata.custom.default.namespace"));
    }

    /**
     * @param stringvalue String representing the namespace used on custom metadata
     */
    public static void setCustomMetadataNameSpace(String stringvalue)
    {
        BbResourceBundle metadataBundle = getBundleManager().getBundle("cs_metadata");
        // Null resets the stored value to the bundle's default namespace instead of clearing it.
        if (stringvalue==null)
            stringvalue = metadataBundle.getString("metadata.custom.default.namespace");
        setString(CUSTOMMETADATA_NAMESPACE, stringvalue);
    }

    /**
     * @return String of the number of records to display on a page
     */
    public static String getContentListPageRecords()
    {
        // Stored as text with a default of "25". The setter does no numeric check, so callers
        // parsing this must handle bad values.
        return getString(CONTENTLIST_PAGERECORDS, "25");
    }

    /**
     * @param stringvalue number of records to display in the content browser list on a page
     */
    public static void setContentListPageRecords(String stringvalue)
    {
        setString(CONTENTLIST_PAGERECORDS, stringvalue);
    }

    /**
     * @return Returns whether use the content metadata (from Author tool) is  enabled or disabled
     */
    public static boolean getContentMetadataEnabled()
    {
        return getBoolean(CONTENT_METADATA_AUTHOR_ENABLED, false);
    }

    public static void setContentMetadataEnabled(boolean boolvalue)
    {
        setBoolean(CONTENT_METADATA_AUTHOR_ENABLED, boolvalue);
    }

    public static void setContentMetadataEnabled(String stringvalue)
    {
        setBoolean(CONTENT_METADATA_AUTHOR_ENABLED, Boolean.valueOf(stringvalue));
    }

    public static boolean getContentMetadataGeneralEnabled()
    {
        return getBoolean(CONTENT_METADATA_GENERAL_ENABLED, true);
    }

    public static void setContentMetadataGeneralEnabled(boolean boolvalue)
    {
        setBoolean(CONTENT_METADATA_GENERAL_ENABLED , boolvalue);
    }

    public static void setContentMetadataGeneralEnabled(String stringvalue)
    {
        setBoolean(CONTENT_METADATA_GENERAL_ENABLED, Boolean.valueOf(stringvalue));
    }

    /**
     *
     * @return If the IMS LOM Schema is enabled returns true, false otherwise
     */
    public static boolean getContentMetadataIMSEnabled()
    {
        return getBoolean(CONTENT_METADATA_IMS_ENABLED, true);
    }

    public static void setContentMetadataIMSEnabled(boolean boolvalue)
    {
        setBoolean(CONTENT_METADATA_IMS_ENABLED , boolvalue);
    }

    public static void setContentMetadataIMSEnabled(String stringvalue)
    {
        setBoolean(CONTENT_METADATA_IMS_ENABLED, Boolean.valueOf(stringvalue));
    }

    public static boolean getContentMetadataDublinCoreEnabled()
    {
        return getBoolean(CONTENT_METADATA_DUBLINCORE_ENABLED, true);
    }

    public static void setContentMetadataDublinCoreEnabled(boolean boolvalue)
    {
        setBoolean(CONTENT_METADATA_DUBLINCORE_ENABLED , boolvalue);
    }

    public static void setContentMetadataDublinCoreEnabled(String stringvalue)
    {
        setBoolean(CONTENT_METADATA_DUBLINCORE_ENABLED, Boolean.valueOf(stringvalue));
    }

    /**
     * @return True if Custom metadata is enabled, False otherwise
     */
    public static boolean getContentMetadataCustomEnabled()
    {
        return getBoolean(CONTENT_METADATA_CUSTOM_ENABLED, true);
    }

    public static void setContentMetadataCustomEnabled(boolean boolvalue)
    {
        setBoolean(CONTENT_METADATA_CUSTOM_ENABLED , boolvalue);
    }

    public static void setContentMetadataCustomEnabled(String stringvalue)
    {
        setBoolean(CONTENT_METADATA_CUSTOM_ENABLED, Boolean.valueOf(stringvalue));
    }

    /** Gets Whether the refresh links are avaiable
     *  @return boolean of whether the refresh links should be avaiable
     */
    public static boolean getContentMenuRefreshAvail()
    {
        return getBoolean(CONTENTMENU_REFRESH_AVAIL, true);
    }

    /** Sets Whether the refresh links are avaiable
     *  @param boolvalue the Boolean value of whether the refresh links should be avaiable
     */
    public static void setContentMenuRefreshAvail(boolean boolvalue)
    {
      setBoolean(CONTENTMENU_REFRESH_AVAIL, boolvalue);
    }

    /** Sets Whether refresh links are avaiable
     *  @param stringvalue the String form representation of the Boolean value of whether the refresh links should be avaiable
     */
    public static void setContentMenuRefreshAvail(String stringvalue)
    {
        setBoolean(CONTENTMENU_REFRESH_AVAIL, Boolean.valueOf(stringvalue));
    }

    /**
     * @return Returns how a user will move files, "both-shortcut" by default
     */
    public static String getContentMenuView()
    {
        // "both-shortcut" is returned when no view has been stored.
        return getString(CONTENTMENU_VIEW, "both-shortcut");
    }

    /**
     * Sets how a user will move files
     *
     * @param stringvalue
     */
    public static void setContentMenuView(String stringvalue)
    {
        setString(CONTENTMENU_VIEW, stringvalue);
    }

    /**
     * @return the course file max size setting, -1 for unlimited
     */
    public static String getCourseFileMaxSize()
    {
        // Returned as text. "-1" (UNLIMITED_QUOTA) means no limit, and it is also the value when
        // nothing is stored.
        return getString(COURSE_FILE_MAX_SIZE, UNLIMITED_QUOTA);
    }

    /**
     * Sets the course file max size setting, -1 for unlimited
     *
     * @param stringvalue
     */
    public static void setCourseFileMaxSize(String stringvalue)
    {
        // No validation is done, so any string is stored as the limit.
        setString(COURSE_FILE_MAX_SIZE, stringvalue);
    }

    /**
     * @return the Org file max size setting, -1 for unlimited
     */
    public static String getOrgFileMaxSize()
    {
        // Same convention as the course limit: "-1" means unlimited and is the default.
        return getString(ORG_FILE_MAX_SIZE, UNLIMITED_QUOTA);
    }

    /**
     * Sets the Org file max size setting, -1 for unlimited
     *
     * @param stringvalue
     */
    public static void setOrgFileMaxSize(String stringvalue)
    {
        setString(ORG_FILE_MAX_SIZE, stringvalue);
    }

    /**
     * @return Returns if the external LO catalog tool is available
     */
    public static boolean getToolAvailLOExtCatalog()
    {
        // External catalog access defaults to off until it is set.
        return(getBoolean(TOOL_AVAIL_EXT_LOCATALOG, false));
    }

    /**
     * Sets if the external LO catalog tool is available
     * @param boolvalue
     */
    public static void setToolAvailLOExtCatalog(boolean boolvalue)
    {
        setBoolean(TOOL_AVAIL_EXT_LOCATALOG, boolvalue);
    }

    /**
     * @return Returns if submitting to the external LO catalog is available
     */
    public static boolean getToolAvailSubmitExtLOCatalog()
    {
        return(getBoolean(TOOL_AVAIL_SUBMIT_EXT_LOCATALOG, false));
    }

     /**
      * Sets if submitting to the external LO catalog is available
     * @param boolvalue
     */

    public static void setToolAvailSubmitExtLOCatalog(boolean boolvalue)
    {
        setBoolean(TOOL_AVAIL_SUBMIT_EXT_LOCATALOG, boolvalue);
    }
    
    public static boolean getPrivacyOptionsRespectUser()
    {
    	// Defaults to true when the key was never stored.
    	return(getBoolean(PRIVACY_SETTINGS_RESPECTUSER, true));
    }
    
    public static void setPrivacyOptionsRespectUser(boolean boolvalue)
    {
        setBoolean(PRIVACY_SETTINGS_RESPECTUSER, boolvalue);
    }

    /**
     * Get the URL for Help.
     */
    public static String getHelpURL()
    {
        // get unresolved URL
        String helpUrl = getBundleManager().getBundle("documentation").getString("documentation.href.cs_manual");

        // resolve the URL
        ResolverComponent resolver = new UserResolver(ContextManagerFactory.getInstance().getContext().getUser());
        // The href is resolved for the current context's user, so the result can differ per user.
        // It needs a context to be present.
        return StringResolverUtil.getResolvedHref(helpUrl, resolver);

    }

    ///////////////////////////////////////
    // UTILITIES FOR RETRIEVING AND STORING VALUES IN CONFIG
    ///////////////////////////////////////

    /**
     * Retrieve a boolean value from system registry util
     * @param keyname
     * @param defaultboolvalue - what to return if we can't find one or it isn't a boolean
     * @return the stored boolean value
     */
    private static boolean getBoolean(String keyname, boolean defaultboolvalue)
    {
        // A missing or non-boolean stored value yields the given default.
        return SystemRegistryUtil.getBoolean(keyname, defaultboolvalue);
    }

    /**
     * Set the boolean value of a key
     *
     * @param keyname
     * @param boolvalue
     */
    private static void setBoolean(String keyname, boolean boolvalue)
    {
        SystemRegistryUtil.setBoolean(keyname, boolvalue);
    }

    /**
     * Retrieve a String value from system registry util
     * @param keyname
     * @param defaultvalue - what to return if we can't find one
     * @return the stored String value
     */
    private static String getString(String keyname, String defaultvalue)
    {
        // A missing key yields the given default, which may be null. Several getters pass null to
        // detect "never set".
        return SystemRegistryUtil.getString(keyname, defaultvalue);
    }

    /**
     * Set the String value of a key
     *
     * @param keyname
     * @param strvalue
     */
    private static void setString(String keyname, String strvalue)
    {
        SystemRegistryUtil.setString(keyname, strvalue);
    }

}
