package blackboard.platform.install;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;

/**
 * Manages information related to {@link StaticResourcesSyncTask}.
 * <br/><br/>
 * Supports the following reconfiguration use-cases:
 * <ol>
 *   <li>Relocate the static resource web root to a different directory within the
 *   Content System. <code>StaticResourcesSyncTask</code> will try to find this
 *   location at runtime.</li>
 *   <li>Migrate the static resource web root to a different application server.
 *   The static resource web root must reside within the Content System, but the
 *   underlying disk contents may be copied to a different location
 *   on the application server. <code>StaticResourcesSyncTask</code> will try to
 *   find the static resource web root based on the configured location.</li>
 *   <li>If the migrated web root either does not exist or is corrupted, the
 *   {@link #reset()} API can be called. In this case, the default location
 *   (underneath the Bb CMS web root) is assigned and a subsequent execution of
 *   <code>StaticResourcesSyncTask</code> will re-initialize the contents.</li>
 * </ol>
 *
 * This utility does not verify the validity of the configuration.
 */
public final class StaticResourcesConfigUtil
{
  /**
   * The default location (as a child of the Bb CMS web root) for the static resources.
   */
  public static final String STATIC_DIR = "static-resource-webroot";

  /**
   * Registry key of the configured source location.
   */
  @VisibleForTesting
  public static final String LOCATION_KEY = StaticResourcesSyncTask.class.getCanonicalName() + ".location";

  /**
   * Registry time stamp (epoch seconds) of the last error-free task execution.
   * Value will be <code>null</code> if this task has not yet been executed.
   * Only {@link StaticResourcesSyncTask} maintains it.
   */
  @VisibleForTesting
  static final String LAST_EXECUTION_TIME_KEY = StaticResourcesSyncTask.class.getCanonicalName() + ".last_executed";

  /**
   * Prevents instantiation; all members are static.
   */
  private StaticResourcesConfigUtil()
  { // static class
  }

  /**
   * Retrieves and returns the value, if any, of {@link #LOCATION_KEY}.
   *
   * @return the configured source location or <code>null</code> if it has not
   * been set
   */
  public static String getConfiguredSource()
  {
    return SystemRegistryUtil.getRawString(LOCATION_KEY, null);
  }

  /**
   * Retrieves and returns the source location where the static resources are
   * stored in the Content System.
   *
   * @return the {@link ResourceFolder} where the static resources should live
   * @throws PersistenceException if problem occur interacting with the Bb Content Service in Ex layer
   */
  public static ResourceFolder getSourceLocation() throws PersistenceException, FileSystemException
  {
    String configuredValue = SystemRegistryUtil.getRawString(LOCATION_KEY, null);
    // An empty registry value counts the same as a missing one, so both fall back to the default
    // location.
    final String value = StringUtil.isEmpty(configuredValue) ? getDefaultLocation() : configuredValue;
    PrivateDocumentManager docMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    /*
     * Find or create the location, retrying once if it was created concurrently.
     * If no location was configured, the default one is initialized with a few
     * files and saved.
     */
    ResourceFolder folder;
    // Two callers may both miss the folder and race to create it; the loser gets
    // DuplicateNameException.
    try
    {
      folder = docMgr.findOrCreateFolder(value);
    }
    catch (DuplicateNameException e)
    {
      // Only one retry: by now the folder should exist and be found, so a second
      // DuplicateNameException propagates to the caller.
      folder = docMgr.findOrCreateFolder(value);
    }

    // Only the default location is populated and saved here; a configured location is returned as
    // it is, without adding default files.
    if (StringUtil.isEmpty(configuredValue))
    {
      initializeLocation(folder);
      // Saved after initialization, so later calls take the configured branch and skip copying the
      // default files again.
      SystemRegistryUtil.setString(LOCATION_KEY, value);
    }

    return folder;
  }

  /**
   * Resets the value of {@link #LOCATION_KEY} to <code>null</code> therefore
   * reforcing the default location.
   *
   * @return the default location within the CMS
   * @throws PersistenceException if problem occur interacting with the Bb Content Service in Ex layer
   */
  public static ResourceFolder reset() throws PersistenceException, FileSystemException
  {
    // Clearing the key makes the next lookup take the default branch, which recreates, populates
    // and re-saves the default location.
    SystemRegistryUtil.setString(LOCATION_KEY, null);
    return getSourceLocation();
  }

  /**
   * Saves the specified location in the {@link #LOCATION_KEY} registry key. If
   * the location does not exist, it will be created. Default files missing from
   * the location are copied into it.
   *
   * @param location the location to save
   * @return the static location
   * @throws PersistenceException if problem occur interacting with the Bb Content Service in Ex layer
   */
  public static ResourceFolder saveSourceLocation(String location) throws PersistenceException, FileSystemException
  {
    PrivateDocumentManager docMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // Unlike getSourceLocation, there is no retry here; a concurrent create surfaces as
    // DuplicateNameException.
    ResourceFolder folder = docMgr.findOrCreateFolder(location);
    initializeLocation(folder);
    // Stores the folder's own location rather than the argument, so the registry holds the form
    // the content system reports.
    SystemRegistryUtil.setString(LOCATION_KEY, folder.getLocation());
    return folder;
  }

  /**
   * Returns the default source location, which is directly under the top-level directory of the Content System.
   *
   * @return The location
   */
  @VisibleForTesting
  public static String getDefaultLocation()
  {
    // The result is the static directory joined under the CMS top-level directory name.
    return ResourceUtil.normalizeResourceLocation(BridelinData.Internal.getTLDName(), STATIC_DIR);
  }

  /**
   * Populates the static location with some default files.
   *
   * @throws PersistenceException if problem occur interacting with the Bb Content Service in Ex layer
   */
  private static void initializeLocation(ResourceFolder folder) throws PersistenceException, FileSystemException
  {
    File dir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    // Paths are relative to the Blackboard and docs directories; each file is copied only if the
    // folder lacks it.
    copyDiskFile(new File(dir, "config/internal/robots.txt"), folder);

    dir = FileSystemServiceFactory.getInstance().getDocsDirectory();
    copyDiskFile(new File(dir, "ui/favicon.ico"), folder);
  }

  /**
   * Copies the contents of the specified file into the target folder, unless it already exists there.
   */
  private static void copyDiskFile(File file, ResourceFolder folder) throws PersistenceException, FileSystemException
  {
    PrivateDocumentManager docMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    String dstLoc = ResourceUtil.normalizeResourceLocation(folder.getLocation(), file.getName());
    // A file already in the folder is kept, so edits made in the Content System survive
    // re-initialization.
    if (!docMgr.resourceExists(dstLoc))
    {
      // ThrowError is reached only when the file was absent a moment ago, so it fires only if
      // another writer created it in between.
      docMgr.writeToContentSystem(file, folder.getLocation(), file.getName(), IDocumentManager.DuplicateFileHandling.ThrowError);
    }
  }
}
