// Stand-in for the storage server's parameters: numbered settings with the defaults the component expects at
// start-up, held in memory (global and per server group).
package com.bridelin.storageServer.api;

import com.bridelin.storageServer.admin.api.Parameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Each parameter is built on its first request from a default and kept in one static map, so later
 * requests for the same id give the same object. Defaults place file locations in a storage folder
 * under the bb.home system property, or under bbcms-home in the temp directory. Any id not listed,
 * such as most trace switches, defaults to "false", and isReady always returns true.
 */
public class Parameters
{
  public static final int LOG_INFO = 1;
  public static final int LOG_WRITE_TO_FILE = 2;
  public static final int LOG_FILE_NAME = 3;
  public static final int LOG_ADMIN_TRACE = 4;
  public static final int LOG_BRIDELIN_SESSION_TRACE = 5;
  public static final int LOG_BRIDELIN_USER_TRACE = 6;
  public static final int LOG_CONNECTION_POOL_TRACE = 7;
  public static final int LOG_CUSTOM_TRACE = 8;
  public static final int LOG_EVENT_TRACE = 9;
  public static final int LOG_FILESYSTEM_ENTRY_TRACE = 10;
  public static final int LOG_LOCK_TRACE = 11;
  public static final int LOG_MISC_TRACE = 12;
  public static final int LOG_PROPERTY_TRACE = 13;
  public static final int LOG_SEARCH_TRACE = 14;
  public static final int LOG_SQL_TRACE = 15;
  public static final int LOG_STORAGE_TRACE = 16;
  public static final int LOG_SUBSCRIPTIONS_TRACE = 17;
  public static final int LOG_WEBDAV_TRACE = 18;
  public static final int CLOUD_STORAGE_TRACE = 19;
  public static final int LARGE_OPERATIONS_TRACE = 20;
  public static final int PARSE_DOWNLOAD_LOCATION = 30;
  public static final int PARSE_TEMPORARY_LOCATION = 31;
  public static final int MIME_TYPES_NOT_TO_INDEX = 32;
  public static final int EVENT_BASED_INDEXING_ENABLED = 33;
  public static final int INDEX_LOCATION = 34;
  public static final int LUCENE_ANALYZER = 35;
  public static final int SERVER_HEADER_ENABLED = 36;
  public static final int COPYING_COMMAND_LINE_VIRUS_SCANNER_DIRECTORY = 37;
  public static final int ROOT_VIEW_STATE = 38;
  public static final int TRASH_AUTO_ADD_PERMISSIONS = 39;
  public static final int WEBUI_ENABLED = 40;
  public static final int DEFAULT_LANGUAGE = 41;
  public static final int DEFAULT_TIMEZONE = 42;
  public static final int TRANSACTION_READ_ENTRY_LIMIT = 43;
  public static final int TRANSACTION_CHANGED_ENTRY_LIMIT = 50;

  private static final Map<Integer, Parameter> _global = new HashMap<Integer, Parameter>();

  private static String home()
  {
    return System.getProperty("bb.home", new File(System.getProperty("java.io.tmpdir"), "bbcms-home").getPath());
  }

  private static String defaultValue(int id)
  {
    File storage = new File(home(), "storage");
    switch (id)
    {
      case PARSE_DOWNLOAD_LOCATION: return new File(storage, "parse").getAbsolutePath();
      case PARSE_TEMPORARY_LOCATION: return new File(storage, "parse-temp").getAbsolutePath();
      case INDEX_LOCATION: return new File(storage, "index").getAbsolutePath();
      case COPYING_COMMAND_LINE_VIRUS_SCANNER_DIRECTORY: return new File(storage, "scan").getAbsolutePath();
      case LOG_FILE_NAME: return new File(storage, "storage.log").getAbsolutePath();
      case MIME_TYPES_NOT_TO_INDEX: return "";
      case EVENT_BASED_INDEXING_ENABLED: return "false";
      case ROOT_VIEW_STATE: return "0";
      case TRASH_AUTO_ADD_PERMISSIONS: return "true";
      case WEBUI_ENABLED: return "true";
      case SERVER_HEADER_ENABLED: return "false";
      case DEFAULT_LANGUAGE: return "en";
      case DEFAULT_TIMEZONE: return "GMT";
      case TRANSACTION_CHANGED_ENTRY_LIMIT: return "10000";
      case TRANSACTION_READ_ENTRY_LIMIT: return "100000";
      case LUCENE_ANALYZER: return "standard";
      case LOG_INFO: return "true";
      default: return "false";
    }
  }

  public static synchronized Parameter getGlobalParameter(int id)
  {
    Parameter p = _global.get(id);
    if (p == null)
    {
      p = new Parameter(id, defaultValue(id));
      _global.put(id, p);
    }
    return p;
  }

  private static String value(int id)
  {
    return getGlobalParameter(id).getValue();
  }

  public static boolean isReady()
  {
    return true;
  }

  public static String getParseDownloadLocation() { return value(PARSE_DOWNLOAD_LOCATION); }
  public static String getParseTemporaryLocation() { return value(PARSE_TEMPORARY_LOCATION); }
  public static String getCopyingCommandLineVirusScannerDirectory() { return value(COPYING_COMMAND_LINE_VIRUS_SCANNER_DIRECTORY); }
  public static String getDefaultLanguage() { return value(DEFAULT_LANGUAGE); }
  public static String getDefaultTimezone() { return value(DEFAULT_TIMEZONE); }
  public static int getRootViewState() { return Integer.parseInt(value(ROOT_VIEW_STATE)); }
  public static boolean getTrashAutoAddPermissions() { return Boolean.parseBoolean(value(TRASH_AUTO_ADD_PERMISSIONS)); }
  public static boolean isWebUIEnabled() { return Boolean.parseBoolean(value(WEBUI_ENABLED)); }
  public static int getTransactionChangedEntryLimit() { return Integer.parseInt(value(TRANSACTION_CHANGED_ENTRY_LIMIT)); }
  public static int getTransactionReadEntryLimit() { return Integer.parseInt(value(TRANSACTION_READ_ENTRY_LIMIT)); }
}
