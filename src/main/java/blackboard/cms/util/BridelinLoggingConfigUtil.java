/*
 * Writes Bridelin logging settings, derived from bbconfig properties, into the parameters of every
 * Bridelin server group. Fixed option names map to Bridelin parameter ids in two static maps, and
 * each write goes through setOption, which fetches all server groups and updates a group's
 * parameter only when its current value differs. resetToBbConfig always sets the log file name and
 * turns on writing to file. If a logging-options property is present, it then enables the listed
 * trace options and disables every other one. The one-argument overload obtains its own admin
 * context, logs and swallows any failure, and releases the context afterwards.
 */
package blackboard.cms.util;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Maps the bbconfig logging option names to bridelin parameter ids and writes them to every server
 * group.
 */
public class BridelinLoggingConfigUtil
{

    public static final String LOG_FILENAME_PROP = "Bridelin.Log.FileName";
    public static final String OPTION_WRITE_TO_FILE = "Bridelin.Log.WriteToFile";
    public static final String OPTION_LOG_INFO = "Bridelin.Log.Info";
    public static final String OPTION_SQL_REQ_TRACE = "Bridelin.Log.SqlReqTrace";
    public static final String OPTION_LOCK_TRACE = "Bridelin.Log.LockTrace";
    public static final String OPTION_EVENT_TRACE = "Bridelin.Log.EventTrace";
    public static final String OPTION_PROPERTY_TRACE = "Bridelin.Log.PropertyTrace";
    public static final String OPTION_EXTERN_STORE_TRACE = "Bridelin.Log.ExternStoreTrace";
    public static final String OPTION_JDBC_CONN_POOL_TRACE = "Bridelin.Log.JdbcConnPoolTrace";
    public static final String OPTION_FILE_SYS_ENTRY_TRACE = "Bridelin.Log.FileSysEntryTrace";
    public static final String OPTION_USER_TRACE = "Bridelin.Log.BridelinUserTrace";
    public static final String OPTION_SESSION_TRACE = "Bridelin.Log.BridelinSessionTrace";
    public static final String OPTION_WEB_DAV_TRACE = "Bridelin.Log.WebDavTrace";
    public static final String OPTION_ADMIN_TRACE = "Bridelin.Log.AdminTrace";
    public static final String OPTION_SUBSCRIPTION_TRACE = "Bridelin.Log.SubscriptionsTrace";
    public static final String OPTION_SEARCH_TRACE = "Bridelin.Log.SearchTrace";
    public static final String OPTION_CLOUD_STORAGE_TRACE = "Bridelin.Log.CloudStorageTrace";
    public static final String OPTION_CLOUD_MISC_TRACE = "Bridelin.Log.MiscTrace";
    public static final String OPTION_CUSTOM_TRACE = "Bridelin.Log.CustomTrace";
    public static final String OPTION_LARGE_OPERATIONS_TRACE = "Bridelin.Log.LargeOperationsTrace";

    /**
     * Only these keys are accepted in bbconfig.appserver.bridelin.logging.options. They are also the
     * options switched off when not listed.
     */
    protected static final Map<String, Integer> _validLogOptions = new HashMap<String, Integer>();
    /**
     * This block must stay above the _validConfigs initializer: static initializers run in textual
     * order, and _validConfigs copies this map with putAll, so moving it below would leave
     * _validConfigs without the trace options.
     */
    static
    {
        // Eighteen entries, each pairing a bbconfig option name with the Bridelin parameter id
        // that setOption writes on every server group.
        _validLogOptions.put(OPTION_JDBC_CONN_POOL_TRACE, Parameters.LOG_CONNECTION_POOL_TRACE);
        _validLogOptions.put(OPTION_CUSTOM_TRACE, Parameters.LOG_CUSTOM_TRACE);
        _validLogOptions.put(OPTION_SESSION_TRACE, Parameters.LOG_BRIDELIN_SESSION_TRACE);
        _validLogOptions.put(OPTION_EXTERN_STORE_TRACE, Parameters.LOG_STORAGE_TRACE);
        _validLogOptions.put(OPTION_ADMIN_TRACE, Parameters.LOG_ADMIN_TRACE);
        _validLogOptions.put(OPTION_WEB_DAV_TRACE, Parameters.LOG_WEBDAV_TRACE);
        _validLogOptions.put(OPTION_LOCK_TRACE, Parameters.LOG_LOCK_TRACE);
        _validLogOptions.put(OPTION_EVENT_TRACE, Parameters.LOG_EVENT_TRACE);
        _validLogOptions.put(OPTION_FILE_SYS_ENTRY_TRACE, Parameters.LOG_FILESYSTEM_ENTRY_TRACE);
        _validLogOptions.put(OPTION_CLOUD_STORAGE_TRACE, Parameters.CLOUD_STORAGE_TRACE);
        _validLogOptions.put(OPTION_LOG_INFO, Parameters.LOG_INFO);
        _validLogOptions.put(OPTION_USER_TRACE, Parameters.LOG_BRIDELIN_USER_TRACE);
        _validLogOptions.put(OPTION_CLOUD_MISC_TRACE, Parameters.LOG_MISC_TRACE);
        _validLogOptions.put(OPTION_PROPERTY_TRACE, Parameters.LOG_PROPERTY_TRACE);
        _validLogOptions.put(OPTION_SUBSCRIPTION_TRACE, Parameters.LOG_SUBSCRIPTIONS_TRACE);
        _validLogOptions.put(OPTION_SQL_REQ_TRACE, Parameters.LOG_SQL_TRACE);
        _validLogOptions.put(OPTION_SEARCH_TRACE, Parameters.LOG_SEARCH_TRACE);
        _validLogOptions.put(OPTION_LARGE_OPERATIONS_TRACE, Parameters.LARGE_OPERATIONS_TRACE);
    }

    /**
     * Holds every name setOption can look up: the eighteen trace options plus the log file name
     * and the write-to-file switch.
     */
    protected static final Map<String, Integer> _validConfigs = new HashMap<String, Integer>();
    static
    {
        // Combine the log options and the other config options we want to set
        _validConfigs.putAll(_validLogOptions);
        _validConfigs.put(LOG_FILENAME_PROP, Parameters.LOG_FILE_NAME);
        _validConfigs.put(OPTION_WRITE_TO_FILE, Parameters.LOG_WRITE_TO_FILE);

    }

    /**
     * returns an absolute path to a log file
     * 
     * @throws FileSystemException
     */
    public static String getLogFilePath() throws FileSystemException
    {
        FileSystemService fileSystemService = FileSystemServiceFactory.getInstance();
        File logFile = new File(fileSystemService.getLogsDirectory(), "bbcms_log.txt");
        return logFile.getAbsolutePath();
    }

    /**
     * Looks up the parameter id in _validConfigs for each group and compares the current value as
     * a string, so a group already holding value gets no write and repeated calls are cheap.
     * Server groups are fetched again on every call.
     */
    private static void setOption(String option, String value, Context adminContext) throws BridelinException
    {
        ServerGroup[] serverGroups = ServerGroup.getAllServerGroups(adminContext);

        for (ServerGroup group : serverGroups)
        {
            Integer optionId = _validConfigs.get(option);

            // Logged at warning level for each group, whether or not the value then changes.
            LogServiceFactory.getInstance().logWarning(
                    "For server group: " + group.getName() + " setting Bridelin param " + option + "(" + optionId + ") to value " + value);

            Parameter param = group.getServerGroupParameter(optionId);
            if (!(param.getValue().equals(value)))
            {
                param.setParameterValue(value, adminContext);
            }
        }
    }

    /**
     * Booleans become the strings "true" or "false", which is what the String overload compares
     * against.
     */
    private static void setOption(String option, Boolean value, Context adminContext) throws BridelinException
    {
        setOption(option, String.valueOf(value), adminContext);
    }
    
    /**
     * Reads from the platform configuration service rather than a passed Properties, and is true
     * only when the option list holds more than whitespace.
     */
    public static boolean hasBbConfigOverride ()
    {    	
        String configValue = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.bridelin.logging.options", "").trim();
        
        return StringUtil.notEmpty(configValue);
    }
    
    public static void resetToBbConfig(Properties props)
    {
    	// Declared outside the try so the finally block can release it; if getContextForAdmin
    	// throws, releaseContext receives null.
    	Context adminContext = null;
        try
        {        	
            adminContext = AdminUtil.getContextForAdmin("BridelinConfigUtil.resetToBbConfig");
            
        	resetToBbConfig( props, adminContext );
        }
        catch (Exception e)
        {
        	// Any failure, including failing to get the admin context, is logged and swallowed so
        	// callers never see it; the finally block still runs after this return.
        	LogServiceFactory.getInstance().logError("Failed BridelinConfigUtil.resetToBbConfig, ignoring since non-fatal", e);
        	return;
        }
        finally 
        {
        	BridelinContextUtil.releaseContext(adminContext);
        }
    }

    /**
     * Uses the caller's admin context and does not release it. Example: options
     * "Bridelin.Log.Info, Bridelin.Log.Foo" set Info true, log a warning for Foo, and set the
     * other seventeen trace options false. When the property is absent or blank, only the file
     * name and write-to-file are set and all trace options keep their current values.
     */
    public static void resetToBbConfig(Properties props, Context adminContext) throws FileSystemException, BridelinException 
    {
        // (Re)-set this always
        setOption(LOG_FILENAME_PROP, getLogFilePath(), adminContext);

        // (Re)-set this always
        setOption(OPTION_WRITE_TO_FILE, true, adminContext);

        // Trimming first keeps leading and trailing spaces out of the split, so the first and last
        // names can match exactly.
        String configValue = props.getProperty("bbconfig.appserver.bridelin.logging.options", "").trim();

        if (!StringUtil.isEmpty(configValue))
        {
            // Whitespace around each comma is ignored, so "A, B" yields "A" and "B".
            List<String> options = Arrays.asList(configValue.split("\\s*,\\s*"));
            Set<String> enabledOptions = new HashSet<String>();
            for (String logOption : options)
            {
                // Matching is exact and case-sensitive; a name listed twice is set twice, though
                // setOption's equality check skips the second write.
                if (_validLogOptions.keySet().contains(logOption))
                {
                    setOption(logOption, true, adminContext);
                    enabledOptions.add(logOption);
                }
                else
                {
                    // Empty pieces, such as the one between two adjacent commas, are dropped
                    // without a warning.
                    if (!StringUtil.isEmpty(logOption))
                    {
                        LogServiceFactory.getInstance().logWarning(
                                "Invalid bridelin log option - " + logOption + " - Valid options are: " + _validLogOptions);
                    }
                }
            }

            // Turn off the log options not listed in the config
            Set<String> optionsToDisable = new HashSet<String>(_validLogOptions.keySet());
            // enabledOptions holds only valid names, so what remains is exactly the trace options
            // the property did not list.
            optionsToDisable.removeAll(enabledOptions);
            for (String disabled : optionsToDisable)
            {
                setOption(disabled, false, adminContext);
            }
        }
    }

}
