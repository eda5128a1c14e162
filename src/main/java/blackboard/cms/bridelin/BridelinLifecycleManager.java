package blackboard.cms.bridelin;

import blackboard.cms.events.FileSystemEntryListener;
import blackboard.cms.util.CloudStorageConfigUtil;
import blackboard.cms.util.BridelinConfigUtil;
import blackboard.cms.util.BridelinLoggingConfigUtil;
import blackboard.cms.util.BridelinParseFolderConfigUtil;
import blackboard.cms.bridelin.impl.CdnSigner;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.bridelin.bb.api.pluggable.PluginManager;
import com.bridelin.fileSystem.DirectorySizeManagerThread;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.LogPrintWriterWrapper;

import java.io.File;
import java.util.Collection;
import java.util.EventListener;
import java.util.Properties;

public class BridelinLifecycleManager
{
  private static final String BRIDELIN_APPLICATION_RUNMODE = "application";
  private static final String BRIDELIN_SERVER_RUNMODE = "server";

  /**
   * Extension point for notification for events on the Bridelin Storage Server.
   */
  private static final String EVENT_EXTENSION_POINT =
      "blackboard.bridelin.bridelinListener";

  /**
   * Starts up the Bridelin storage system in the given run mode.
   *
   * @param runMode
   */
  public static void startup(String runMode)
  {
    ConfigurationService cfgSrvc = ConfigurationServiceFactory.getInstance();

    Properties sysProps = System.getProperties();
    // Set before any of the Bridelin calls below.
    sysProps.put("Bridelin.RunMode", StringUtil.valueOf(runMode, BRIDELIN_APPLICATION_RUNMODE));

    /*
     * Reset the Bridelin DocStore Parameters from config data, if necessary.
     */
    if (BRIDELIN_SERVER_RUNMODE.equalsIgnoreCase(runMode))
    {
      // Only server mode rewrites the stored Bridelin parameters from the Blackboard configuration,
      // before the cached parameters are cleared.
      performBridelinConfigOnStartup();
    }

    PluginManager.getInstance().registerS3Signer(new CdnSigner());

    /*
     * As a startup step, any cached configuration information maintained by the Docstore ParameterManager is cleared.
     */
    AdminUtil.loadParameters(null);

    // Server mode blocks here, checking once a second until the parameters are loaded. It then
    // returns, so the log file and directory size thread below are never set up in server mode.
    if (BRIDELIN_SERVER_RUNMODE.equalsIgnoreCase(runMode))
    {
      // Wait for the Bridelin parameters to have been fully loaded.
      while (!Parameters.isReady())
      {
        try
        {
          // Sleep for 1 second.
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag and stops waiting. The readiness check below then skips
          // listener and JMX registration.
          Thread.currentThread().interrupt();
          break;
        }
      }

      // Register the listener with the Bridelin storage Server
      if (Parameters.isReady())
      {
        registerContentSystemListeners();
        RegisterBridelinPoolJmxBean.registerBridelinPoolJmxBean();
      }

      return;
    }

    /*
     * We are not in server mode, so start the Bridelin log as needed.
     */
    String log = cfgSrvc.getBbProperty("blackboard.service.contentsystem.param.default.logFile");
    if (StringUtil.notEmpty(log))
    {
      // A relative path is resolved against the Blackboard directory.
      initBridelinLogFile(new File(cfgSrvc.getBlackboardDir(), log));
    }

    // Off unless the property is exactly "true" (any case), because it defaults to "false".
    boolean dirSizeThreadEnabled = Boolean.valueOf(cfgSrvc.getBbProperty("blackboard.service.contentsystem.param.dirSizeThread.enabled", "false"));
    if (dirSizeThreadEnabled)
    {
      startDirectorySizeManagerThread();
    }
  }

  private static void initBridelinLogFile(File bridelinLogFile)
  {
    try
    {
      FileUtil.createNewFile(bridelinLogFile, true);
      LogPrintWriterWrapper logWrapper =
          new LogPrintWriterWrapper(bridelinLogFile,
                                    1,
                                    0,
                                    null);
      LogFileManager.getInstance().setApirunPrintWriter(logWrapper);
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("Could not register bridelin log", exc);
    }
  }

  /**
   * Overwrite certain Bridelin parameters with configuration values from the Blackboard configuration file.
   */
  private static void performBridelinConfigOnStartup()
  {
    ConfigurationService cfgSrvc = ConfigurationServiceFactory.getInstance();

    /*
     * Verify that the filesystem location for the Bridelin parse folder is accessable.
     */
    BridelinParseFolderConfigUtil.verifyParseLocation();

    /*
     * The Bridelin Logging properties, if needed, are reset.
     */
    Context adminContext = null;
    try
    {
      // If this throws, adminContext stays null and releaseContext in the finally block does
      // nothing.
      adminContext = AdminUtil.getContextForAdmin("BridelinConfigUtil.performBridelinConfigOnStartup");

      BridelinLoggingConfigUtil.resetToBbConfig(cfgSrvc.getBbProperties(), adminContext);
      /*
       * Set the Bridelin Content Parsers, that is the background indexing threads, from the Bb configuration.
       */
      BridelinConfigUtil.setContentParsersFromBbConfig(cfgSrvc.getBbProperties(), adminContext);
      /*
       * Add a default set of mime types to the set of mime types excluded from indexing.
       */
      BridelinConfigUtil.appendDefaultMimeTypesExcludedFromIndexing(adminContext);

      /*
       * Update Cloud Storage configuration.
       */
      if (CloudStorageConfigUtil.hasCloudStorageConfig(cfgSrvc.getBbProperties()))
      {
        CloudStorageConfigUtil.syncConfig(cfgSrvc.getBbProperties(), adminContext);
      }
    }
    catch (Exception e)
    {
      // Configuration failures are logged and startup continues.
      LogServiceFactory.getInstance().logError("Failed Bridelin startup configuration, ignoring since not fatal.", e);
    }
    finally
    {
      // Commits the admin context, or rolls it back if the commit fails, even when a configuration
      // step threw.
      BridelinContextUtil.releaseContext(adminContext);
    }

  }

  public static void shutdown()
  {
    AdminUtil.shutdownServer(null);
  }

  /**
   * Iterates through the list of {@link FileSystemEntryListener}s and registers the appropriate event listeners with
   * the Bridelin Storage Server
   */
  @SuppressWarnings("squid:S1143")
  private static void registerContentSystemListeners()
  {
    Collection<FileSystemEntryListener> events =
        ExtensionRegistryFactory.getInstance().getExtensions(EVENT_EXTENSION_POINT);

    try
    {
      for (FileSystemEntryListener listener : events)
      {
        // Removing before adding keeps a repeated startup from registering the same listener
        // twice. Mode 1 is used for asynchronous listeners and 2 for synchronous ones.
        if (listener.isAsynchronous())
        {
          // Unregister, then register the listener as asynchronous
          StorageServerEventBroker.removeListener((EventListener)listener, 1);
          StorageServerEventBroker.addListener((EventListener)listener, 1);
        }
        else
        {
          // Unregister, then register the listener as synchronous
          StorageServerEventBroker.removeListener((EventListener)listener, 2);
          StorageServerEventBroker.addListener((EventListener)listener, 2);
        }
      }
    }
    catch (Exception xe)
    {
      // One failure ends the loop, so the listeners after it stay unregistered.
      LogServiceFactory.getInstance().logError("Unexpected exception", xe);
    }
  }

  /**
   * Starts the Bridelin Directory Size Manager Thread if it is not already running.
   */
  private static void startDirectorySizeManagerThread()
  {
    try
    {
      // Skips the start when the thread already runs, so the thread is not started twice.
      if(!DirectorySizeManagerThread.getInstance().isRunning())
    {
        DirectorySizeManagerThread.getInstance().startRunning();
      }
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("Could not start the bridelin DirSizeMgrThread", exc);
    }
  }
}
