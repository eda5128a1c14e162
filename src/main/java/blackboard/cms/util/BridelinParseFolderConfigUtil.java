package blackboard.cms.util;

import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

import java.io.File;

public class BridelinParseFolderConfigUtil
  {
  private static final String BRIDELIN_TEMP_PARSE_DIR_NAME = "bridelin_temp_parse";

  /**
   * Sets the parse download location to the local temp directory plus bridelin_temp_parse only when
   * it is empty; an existing setting is kept.
   */
  public static void installParseDownloadLocation(final Context ctx) throws BridelinException
    {
    // if it's not already set, then create it under file system temp directory bridelin_temp_parse
    String currentSetting = com.bridelin.storageServer.api.Parameters.getParseDownloadLocation();

    boolean updateParameter = false;

    File tempParseLocation;

    if (StringUtil.isEmpty(currentSetting))
      {
      try
        {
        updateParameter = true;

        tempParseLocation = new File(FileSystemServiceFactory.getInstance().getLocalTempDirectory(), BRIDELIN_TEMP_PARSE_DIR_NAME);
        }
      catch (FileSystemException e)
        {
        throw new RuntimeException("Failed to getLocalTempDirectory for " + BRIDELIN_TEMP_PARSE_DIR_NAME + " directory", e);

        }

      }
    else
      {
      tempParseLocation = new File(currentSetting);
      }

    // The directory is created before the parameter is saved, so a path that cannot be created is
    // never stored.
    if (!FileUtilEx.mkdirs(tempParseLocation))
      {
      throw new RuntimeException("Failed to create the temp parse location for bridelin here: " + tempParseLocation);
      }
    if (updateParameter)
      {
      com.bridelin.storageServer.api.Parameters.getGlobalParameter(com.bridelin.storageServer.api.Parameters.PARSE_DOWNLOAD_LOCATION).setParameterValue(tempParseLocation.getAbsolutePath(), ctx);
      }
    }

  /**
   * This should be used during startup to verify that the directory is created for the PARSE_DOWNLOAD_LOCATION.
   */
  public static void verifyParseLocation()
    {
    String currentSetting = com.bridelin.storageServer.api.Parameters.getParseDownloadLocation();

    if (StringUtil.isEmpty(currentSetting))
      {
      // should have been set during the upgrade
      throw new IllegalArgumentException("Bridelin.Search.ParseDownloadLocation"
                                         + " should have been set during upgrade.  Re-run the installer or manually set Bridelin.Search.ParseDownloadLocation to an appropriate temp directory. ");
      }
    // Creates the configured directory if it is missing; a failure stops startup with an
    // exception.
    if (!FileUtilEx.mkdirs(new File(currentSetting)))
      {
      throw new RuntimeException("Failed to create the temp parse location for bridelin here: " + currentSetting);
      }

    }

  }
