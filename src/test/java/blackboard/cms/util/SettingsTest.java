/*
 * Checks settings held by the content system and its storage server: CSConfig values, per-user
 * preferences, the enabling tool's changes, indexing exclusions, parser threads, logging and cloud
 * storage read from config properties, the select-query builder, and small size and path helpers.
 * The host is started once in setUp and shared by every test, so several tests save a shared
 * setting's old value and restore it, in finally where a failure could intervene. Config-driven
 * helpers take a Properties object built in the test; only the indexing filter is a real file.
 */
package blackboard.cms.util;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.TopLevelDirectoryUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.personalsettings.PersonalSettingsManager;
import blackboard.cms.personalsettings.UserRequest;
import blackboard.cms.testing.EnableCSTool;
import blackboard.cms.search.SavedSearch;
import blackboard.cms.search.SavedSearchManager;
import blackboard.cms.search.impl.SavedSearchDbMap;
import blackboard.cms.util.BridelinConfigUtil;
import blackboard.cms.util.DbBbObjectMapFilteringProxy;
import blackboard.cms.util.SimpleSelectQueryCS;
import blackboard.cms.util.BridelinLoggingConfigUtil;
import blackboard.cms.util.CSConfig;
import blackboard.cms.util.CSUserRegConfig;
import blackboard.cms.util.CloudStorageBbConfigProfileCredentialsProvider;
import blackboard.cms.util.CloudStorageConfigUtil;
import blackboard.data.user.User;
import blackboard.data.role.PortalRole;
import blackboard.db.logging.Logger;
import blackboard.persist.role.impl.PortalRoleDbLoaderImpl;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

import com.bridelin.bb.api.storageServer.ThreadUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.common.api.AwsCloudStorageConfig;

import host.HostExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Content-system settings, per-user preferences, the enabling tool and storage settings. */
@Timeout(60)
class SettingsTest
{
  @BeforeAll
  static void setUp() throws Exception
  {
    HostExample.start();
  }

  @Test
  void contentSystemSettingsAreStoredAndRead() throws Exception
  {
    // Saved so the shared setting can be put back at the end.
    String before = CSConfig.getContentListPageRecords();
    CSConfig.setContentListPageRecords("37");
    assertEquals("37", CSConfig.getContentListPageRecords());
    CSConfig.setContentListPageRecords(before);

    Calendar started = Calendar.getInstance();
    CSConfig.setFullText_LastRunStarted(started);
    assertEquals(started.getTimeInMillis(), CSConfig.getFullText_LastRunStarted().getTimeInMillis());

    boolean view = CSConfig.getContentCollectionViewEnabled();
    // Only a value such as TRUE reads as enabled; yes reads as false.
    CSConfig.setContentCollectionViewEnabled("TRUE");
    assertTrue(CSConfig.getContentCollectionViewEnabled());
    CSConfig.setContentCollectionViewEnabled("yes");
    assertFalse(CSConfig.getContentCollectionViewEnabled());
    CSConfig.setContentCollectionViewEnabled(view);
  }

  @Test
  void userPreferencesAndHomePageAreKeptPerUser() throws Exception
  {
    User user = HostExample.login("settings-prefs", User.SystemRole.NONE);
    User other = HostExample.login("settings-prefs-other", User.SystemRole.NONE);
    CSUserRegConfig.setUserShowTree(user.getId(), "course", false);
    CSUserRegConfig.setUserPrefPageResults(user.getId(), "50");
    assertFalse(CSUserRegConfig.getUserShowTree(user.getId(), "course", true));
    // A null tool name falls back to the given default, true.
    assertTrue(CSUserRegConfig.getUserShowTree(user.getId(), null, true));
    // Preferences are per user, so the other user reads the defaults.
    assertTrue(CSUserRegConfig.getUserShowTree(other.getId(), "course", true));
    assertEquals("50", CSUserRegConfig.getUserPrefPageResults(user.getId(), "20"));
    assertEquals("20", CSUserRegConfig.getUserPrefPageResults(other.getId(), "20"));

    HostExample.login("settings-prefs-home", User.SystemRole.NONE);
    PersonalSettingsManager m = PersonalSettingsManager.getInstance();
    m.setCSHomePage(new UserRequest("/institution", "settings-mark"));
    assertEquals("/institution", m.getCSHomePage().getFolderPath());
    assertEquals("settings-mark", m.getCSHomePage().getBookMarkId());
    m.setWorklfowNotificationsOptOut(true);
    // Removing the home page leaves the notification opt-out in place.
    m.removeCSHomePage();
    assertNull(m.getCSHomePage());
    assertTrue(m.getWorkflowNotificationOptOut());
    // a home page whose folder is gone reads as none
    m.setCSHomePage(new UserRequest("/institution/settings-no-such-folder", null));
    assertNull(m.getCSHomePage());
  }

  @Test
  void enableToolTurnsOnFeaturesAndRoleTools() throws Exception
  {
    for (String id : new String[] { "settings-role1", "settings-role2" })
    {
      PortalRole role = new PortalRole();
      role.setRoleID(id);
      PortalRoleDbLoaderImpl.ROLES.persist(role);
    }
    ContentSystemSettings.Feature.Versions.setIsAvailable(false);
    // The run returns 0 and turns on Versions, plus Portfolio and VirtualHardDrive for each
    // persisted role, including the two just made.
    assertEquals(0, new EnableCSTool().run(new Logger("settings")));
    assertTrue(ContentSystemSettings.Feature.Versions.isAvailable());
    for (String id : new String[] { "settings-role1", "settings-role2" })
    {
      assertTrue(ContentSystemSettings.RoleAuthorizedTool.Portfolio.getIsAuthorizedByRole(id));
      assertTrue(ContentSystemSettings.RoleAuthorizedTool.VirtualHardDrive.getIsAuthorizedByRole(id));
    }
    // A role that was never persisted stays unauthorised.
    assertFalse(ContentSystemSettings.RoleAuthorizedTool.VirtualHardDrive.getIsAuthorizedByRole("settings-no-role"));
    assertTrue(CSConfig.getContentMetadataEnabled());
    // without the licence, the navigation applications are left alone
    assertFalse(CSConfig.isContentSystemEnabled());
  }

  @Test
  void storageSettingsFromConfig() throws Exception
  {
    File filter = ConfigurationServiceFactory.getInstance().resolveFile("config/internal/bridelin-indexing-filter.txt", true);
    String old = Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).getValue();
    try
    {
      // Whitespace around entries and blank lines are ignored, so the file yields video/mp4 and
      // image/png.
      Files.write(filter.toPath(), " video/mp4 \n\nimage/png\n".getBytes());
      BridelinContextExecutor.execute(ctx -> {
        BridelinConfigUtil.setDefaultMimeTypesExcludedFromIndexing(ctx);
        // Overwrites the defaults with a value that already holds image/png.
        Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).setParameterValue("image/png,application/zip", ctx);
        BridelinConfigUtil.appendDefaultMimeTypesExcludedFromIndexing(ctx);
        return null;
      }, true);
      // Appending adds only the missing types, at the end: image/png is not repeated and video/mp4
      // is added.
      assertEquals("image/png,application/zip,video/mp4", Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).getValue());
      // without the filter file nothing is added and nothing fails
      assertTrue(filter.delete());
      BridelinContextExecutor.execute(ctx -> {
        BridelinConfigUtil.appendDefaultMimeTypesExcludedFromIndexing(ctx);
        return null;
      }, true);
      assertEquals("image/png,application/zip,video/mp4", Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).getValue());
    }
    finally
    {
      filter.delete();
      // Restores the parameter value read before the test.
      BridelinContextExecutor.execute(ctx -> {
        Parameters.getGlobalParameter(Parameters.MIME_TYPES_NOT_TO_INDEX).setParameterValue(old, ctx);
        return null;
      }, true);
    }

    // Saved so the thread count can be restored inside the context below.
    int parsers = ThreadUtil.getNumberOfContentParsers();
    Properties p = new Properties();
    p.setProperty("bbconfig.appserver.bridelin.parser.threads", "3");
    // One known option and one unknown; only search trace is expected on, and SQL trace stays off.
    p.setProperty("bbconfig.appserver.bridelin.logging.options", BridelinLoggingConfigUtil.OPTION_SEARCH_TRACE + ",Bridelin.Log.Nonsense");
    BridelinContextExecutor.execute(ctx -> {
      BridelinConfigUtil.setContentParsersFromBbConfig(p, ctx);
      assertEquals(3, ThreadUtil.getNumberOfContentParsers());
      // A thread count that is not a number falls back to 1.
      p.setProperty("bbconfig.appserver.bridelin.parser.threads", "three");
      BridelinConfigUtil.setContentParsersFromBbConfig(p, ctx);
      assertEquals(1, ThreadUtil.getNumberOfContentParsers());
      ThreadUtil.setNumberOfContentParsers(parsers, ctx);
      return null;
    }, true);
    BridelinLoggingConfigUtil.resetToBbConfig(p);
    ServerGroup group = BridelinContextExecutor.execute(ctx -> ServerGroup.getAllServerGroups(ctx)[0], true);
    assertEquals("true", group.getServerGroupParameter(Parameters.LOG_SEARCH_TRACE).getValue());
    assertEquals("false", group.getServerGroupParameter(Parameters.LOG_SQL_TRACE).getValue());
    // resetToBbConfig also points the log file at getLogFilePath.
    assertEquals(BridelinLoggingConfigUtil.getLogFilePath(), group.getServerGroupParameter(Parameters.LOG_FILE_NAME).getValue());
  }

  @Test
  void cloudStorageSettingsFromConfig() throws Exception
  {
    Properties p = new Properties();
    // Folder, bucket and endpoint together make the cloud config count as present.
    p.setProperty("bbconfig.appserver.bridelin.s3.folder", "settings-folder");
    p.setProperty("bbconfig.appserver.bridelin.s3.bucket", "settings.bucket");
    p.setProperty("bbconfig.appserver.bridelin.s3.endpoint", "https://s3.example.invalid");
    assertTrue(CloudStorageConfigUtil.hasCloudStorageConfig(p));
    AwsCloudStorageConfig iam = CloudStorageConfigUtil.cloudStorageInitialConfig(p);
    // With no access profile the config uses an IAM role, and path-style access is on with this
    // endpoint.
    assertTrue(iam.isIAMRole());
    assertTrue(iam.isPathStyleAccessEnabled());
    p.setProperty("bbconfig.appserver.bridelin.s3.access.profile", "settings-profile");
    // Naming a profile switches the config to the profile credentials provider class.
    assertEquals(CloudStorageBbConfigProfileCredentialsProvider.class.getName(),
                 CloudStorageConfigUtil.cloudStorageInitialConfig(p).getCustomCredentialsProviderClass());
    // sync only updates a location that exists; it never makes one
    CloudStorageConfigUtil.syncConfig(p);
    assertNull(BridelinContextExecutor.execute(CloudStorageConfigUtil::findCloudStorageLocation, true));
    // Once the endpoint is removed, the config no longer counts as present.
    p.remove("bbconfig.appserver.bridelin.s3.endpoint");
    assertFalse(CloudStorageConfigUtil.hasCloudStorageConfig(p));
  }

  @Test
  void selectQueryAndFilteringMap() throws Exception
  {
    User user = HostExample.login("settings-query", User.SystemRole.SYSTEM_ADMIN);
    for (String t : new String[] { "settings-q-a", "settings-q-b", "settings-q-c", "SETTINGS-Q-D" })
    {
      SavedSearch s = new SavedSearch();
      s.setUserId(user.getId());
      s.setTitle(t);
      s.setSearchType("settings-q-type");
      SavedSearchManager.save(s);
    }
    SimpleSelectQueryCS q = new SimpleSelectQueryCS(SavedSearchDbMap.MAP);
    // The case-sensitive like matches a, b and c but not SETTINGS-Q-D; excluding b and sorting
    // descending gives c then a.
    q.addLikeWhere("Title", "settings-q-%");
    q.addNotEqualsWhere("Title", "settings-q-b");
    q.addOrderBy("Title", false);
    q.run();
    assertEquals(Arrays.asList("settings-q-c", "settings-q-a"), titles(q.getResults()));
    q = new SimpleSelectQueryCS(SavedSearchDbMap.MAP);
    // The case-insensitive like adds SETTINGS-Q-D; ascending order puts it first here, and max
    // rows 2 keeps D and a.
    q.addCaseInsensitiveLikeWhere("Title", "settings-q-%");
    q.addOrderBy("Title");
    q.setMaxRows(2);
    q.run();
    assertEquals(Arrays.asList("SETTINGS-Q-D", "settings-q-a"), titles(q.getResults()));

    // only the named attributes are read
    q = new SimpleSelectQueryCS(new DbBbObjectMapFilteringProxy(SavedSearchDbMap.MAP, new HashSet<String>(Arrays.asList("id", "Title"))));
    q.addWhere("Title", "settings-q-c");
    q.run();
    SavedSearch c = (SavedSearch)q.getResults().get(0);
    assertEquals("settings-q-c", c.getTitle());
    assertNull(c.getSearchType());
  }

  /**
   * Maps query results to their titles, in result order.
   */
  static List<String> titles(List<?> l)
  {
    return l.stream().map(o -> ((SavedSearch)o).getTitle()).collect(Collectors.toList());
  }

  @Test
  void sizeQuotaAndPathHelpers()
  {
    // Sizes round up: 500 bytes shows as 1 KB and 2500 bytes (about 2.44 KB) as 2.45 KB, while
    // exact multiples show with no decimals.
    assertEquals("2 KB", BridelinUtil.getPrintableNumberBytes(2048));
    assertEquals("1 KB", BridelinUtil.getPrintableNumberBytes(500));
    assertEquals("2.45 KB", BridelinUtil.getPrintableNumberBytes(2500));
    assertEquals("3 MB", BridelinUtil.getPrintableNumberBytes(3L * 1024 * 1024));
    // 2 MiB given in bytes converts to "2" in MB.
    assertEquals("2", BridelinUtil.convertByteSize(2L * 1024 * 1024, BridelinUtil.SizeFormat.bytes, BridelinUtil.SizeFormat.MB));
    // Negative and non-numeric quotas become -1, and an oversized value comes back as
    // 8796093022207.
    assertEquals("-1", BridelinUtil.parseDirectoryQuota("-5"));
    assertEquals("-1", BridelinUtil.parseDirectoryQuota("lots"));
    assertEquals("100", BridelinUtil.parseDirectoryQuota("100"));
    assertEquals("8796093022207", BridelinUtil.parseDirectoryQuota("99999999999999999999"));
    // Repeated slashes collapse to one and the trailing slash is dropped.
    assertEquals("/a/b", BridelinUtil.removeExtraSlashes("//a///b/"));
    // findByLocation returns the area that the path lies under.
    assertEquals(BridelinData.Library, BridelinData.findByLocation("/library/settings/x"));
    assertEquals(BridelinData.Courses, BridelinData.findByLocation("/courses/settings"));
    // A top-level path still counts with a trailing slash; a folder below it does not.
    assertTrue(TopLevelDirectoryUtil.isTopLevel("/courses/"));
    assertFalse(TopLevelDirectoryUtil.isTopLevel("/courses/settings"));
  }
}
