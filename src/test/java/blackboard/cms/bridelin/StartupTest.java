/*
 * Starts the content system through HostExample.start() and checks what each start leaves behind:
 * the S3 signer and pool MBeans, shared managers, the laid-out storage tree, clone reset,
 * per-thread contexts and reachable databases. Every test calls start() first and logs users in
 * under names made unique with System.nanoTime(), so tests can share one store and database
 * without colliding. The helpers vs(), find() and count() read the store and the database
 * directly, so assertions do not rest only on the service being tested.
 */
package blackboard.cms.bridelin;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinConnection;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinContextUtil.BridelinJDBCConnectionHelper;
import blackboard.cms.bridelin.BridelinContextUtil.BridelinJDBCConnectionPoolHelper;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.impl.CdnSigner;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.StandInHost;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

import com.bridelin.bb.api.pluggable.PluginManager;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Start-up and service, storage context and database access, each through the host's start. */
@Timeout(60)
class StartupTest
{
  /**
   * The virtual server that every storage call in these tests addresses.
   */
  static VirtualServer vs()
  {
    return BridelinData.getVirtualServer();
  }

  static FileSystemEntry find(String path)
  {
    // FileSystem calls need a context, which the executor supplies for this one lookup; the
    // recycle-bin test compares the result with null to detect a missing entry.
    return BridelinContextExecutor.execute(ctx -> FileSystem.findEntry(vs(), path, false, ctx), true);
  }

  static int count(String sql) throws Exception
  {
    // Opens a connection of its own from the pool's URL rather than borrowing from the pool;
    // try-with-resources closes the result set, statement and connection in reverse order.
    try (Connection c = DriverManager.getConnection(JDBCConnectionPool.getUrl()); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery(sql))
    {
      // The cursor starts before the first row, so next() must move onto the single row an
      // aggregate such as COUNT(*) returns before getInt can read it.
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void startUpRegistersSignerAndPoolBeansAndRestarts() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    assertEquals(ContentSystemSettings.RuntimeMode.Server, ContentSystemSettings.RuntimeMode.getCurrentMode());
    assertInstanceOf(CdnSigner.class, PluginManager.getInstance().getS3Signer());
    // Keeps only MBean names in the "blackboard" domain whose type key contains "Pool"; an empty
    // list fails the check.
    assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("blackboard:*"), null).stream()
        .filter(n -> n.getKeyProperty("type").contains("Pool")).toList().isEmpty(), "pool beans registered in server mode");
    // Shutting down and starting up the same service must register the signer again; the assertion
    // below checks the restart, not the first start.
    svc.serviceShutdown();
    svc.serviceStartup();
    assertInstanceOf(CdnSigner.class, PluginManager.getInstance().getS3Signer());
  }

  @Test
  void documentAndSecurityManagersAreSharedAndPrivateCallsRunOverridden() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    // assertSame shows the plain and Ex getters return one shared object, not two managers.
    assertSame(svc.getDocumentManager(), svc.getDocumentManagerEx());
    assertSame(svc.getSecurityManager(), svc.getSecurityManagerEx());
    // A plain user reaches the internal area only through the private manager's override.
    HostExample.login("startup-priv-" + System.nanoTime(), User.SystemRole.NONE);
    PrivateDocumentManager pdm = svc.getPrivateDocumentManager();
    String folder = "/internal/startuppriv" + System.nanoTime();
    // A user with role NONE creates a folder under /internal through the private manager.
    pdm.findOrCreateFolder(folder);
    assertTrue(pdm.resourceExists(folder));
    // The user keeps the same thread context, so this shows the administrator override was removed
    // once the private call finished.
    assertFalse(BridelinContextUtil.isAdminSecurityManager(BridelinContextUtil.getContext()), "override undone after the call");
  }

  @Test
  void switchAndAvailabilityRunTheUnlicensedBranch() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login("startup-avail-" + System.nanoTime(), User.SystemRole.NONE);
    assertFalse(svc.isContentSystemEnabled(), "no bbcms navigation application without a licence");
    // Without a licence, enabling the content system fails with KeyNotFoundException rather than
    // doing nothing.
    assertThrows(KeyNotFoundException.class, () -> svc.setContentSystemEnabled(true));
    assertTrue(svc.isContentSystemPath("/users/startup"));
    assertFalse(svc.isContentSystemPath("/webapps/startup"));
    assertEquals("application/pdf", svc.getMimeType("startup.pdf"));
    // A name with no extension falls back to application/octet-stream.
    assertEquals("application/octet-stream", svc.getMimeType("startup"));
    assertTrue(svc.isLive());
    assertFalse(svc.isFileManagerAvailableToUser(), "plain user outside a course");
    assertFalse(svc.canSaveArtifactFiles(), "no licence and no course");
    // Logging in an administrator on the same thread changes whose entitlement the next check
    // reads.
    HostExample.login("startup-avail-adm-" + System.nanoTime(), User.SystemRole.SYSTEM_ADMIN);
    assertTrue(svc.isFileManagerAvailableToUser(), "administrator has the entitlement");
  }

  @Test
  void globalSetupLaysOutTheStoreOnceAndCdnFileIsPublic() throws Exception
  {
    HostExample.start();
    BridelinSetup.globalSetup(vs());
    for (String p : new String[] { "/users", "/courses", "/orgs", "/institution", "/library", "/internal",
        "/library/eReserves", "/internal/avatar", "/internal/plugins", "/internal/verification" })
    {
      // The third argument is the failure message, so a failing check names the missing folder.
      assertInstanceOf(FileSystemDirectory.class, find(p), p);
    }
    FileSystemFile cdn = (FileSystemFile) find("/internal/verification/cdnTestDoNotDelete.txt");
    // Ownership by the unauthenticated principal is what makes this file readable without a login.
    assertEquals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID, cdn.getEntryOwnerPrincipalID());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BridelinContextExecutor.execute(ctx -> {
      ((FileSystemFile) FileSystem.findEntry(vs(), cdn.getName(), false, ctx)).getFileContent(out);
      return null;
    }, true);
    assertEquals("Required to test CDN delivery through firewalls", out.toString());
  }

  @Test
  void multipleDocstoreSetupLeavesNoAdminManagerBehindOnFailure() throws Exception
  {
    HostExample.start();
    HostExample.login("startup-multi-" + System.nanoTime(), User.SystemRole.NONE);
    // An unknown store name returns without throwing, and the users store can be set up with the
    // same call.
    BridelinSetup.globalMultipleDocstoreSetup(vs(), "startup-no-such-store");
    BridelinSetup.globalMultipleDocstoreSetup(vs(), BridelinData.Users.getDatabaseName());
    assertNotNull(find("/users"));
    // A null store name is the failing case; the check below must hold after it too.
    assertThrows(PlugInException.class, () -> BridelinSetup.globalMultipleDocstoreSetup(vs(), null));
    assertFalse(BridelinContextUtil.isAdminSecurityManager(BridelinContextUtil.getContext()),
        "the thread's context must not keep the administrator security manager");
  }

  @Test
  void courseRootDirectoryTakesTheRecycleBinSettingOfItsOwnStore() throws Exception
  {
    HostExample.start();
    HostExample.login("startup-rb-" + System.nanoTime(), User.SystemRole.SYSTEM_ADMIN);
    ContentSystemSettings.RecycleBin org = ContentSystemSettings.RecycleBin.Organization;
    // Both flags are set for the Organization bin, and the finally block clears them so tests that
    // run later see the bin unavailable and unconverted.
    org.setIsAvailable(true);
    org.setIsConverted(true);
    try
    {
      for (Course.ServiceLevel level : new Course.ServiceLevel[] { Course.ServiceLevel.COMMUNITY, Course.ServiceLevel.FULL })
      {
        Course c = new Course();
        c.setCourseId("startuprb" + level + System.nanoTime());
        c.setTitle("startup");
        c.setServiceLevelType(level);
        // The course is persisted before its root directory is made.
        CourseDbPersister.Default.getInstance().persist(c);
        FileSystemDirectory d = BridelinContextExecutor.execute(
            ctx -> BridelinSetup.createCourseRootDirectory(vs(), c, ctx), true);
        boolean hasBin = find(d.getName() + "/" + ContentSystemSettings.Docstore.getRecycleBinName()) != null;
        // Only the COMMUNITY course is expected to get a recycle bin under these settings; the
        // FULL course must not.
        assertEquals(level == Course.ServiceLevel.COMMUNITY, hasBin, level.toString());
      }
    }
    finally
    {
      org.setIsAvailable(false);
      org.setIsConverted(false);
    }
  }

  @Test
  void cloneResetDeletesRunningServerRows() throws Exception
  {
    HostExample.start();
    // Writes two rows straight into the table through a direct connection; host names under
    // .invalid are not meant to resolve.
    try (Connection c = DriverManager.getConnection(JDBCConnectionPool.getUrl());
         PreparedStatement ps = c.prepareStatement("INSERT INTO XY_RUNNING_SERVERS (SERVER_NAME, HOST_NAME) VALUES (?, ?)"))
    {
      for (String n : new String[] { "startup-node-a", "startup-node-b" })
      {
        ps.setString(1, n);
        ps.setString(2, n + ".invalid");
        ps.executeUpdate();
      }
    }
    StandInHost.runCloneResetHandlers();
    // Zero rows means every row is removed, not only the two inserted above.
    assertEquals(0, count("SELECT COUNT(*) FROM XY_RUNNING_SERVERS"));
    StandInHost.runCloneResetHandlers(); // nothing left to delete is no error
  }

  @Test
  void threadContextCommitsRollsBackAndSwitchesUser() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    User a = HostExample.login("startup-ctx-a-" + System.nanoTime(), User.SystemRole.SYSTEM_ADMIN);
    Context ca = BridelinContextUtil.getContext();
    // The context is cached per thread, so a second call returns the same object.
    assertSame(ca, BridelinContextUtil.getContext());
    assertEquals(a.getUserName(), ca.getContextUser().getID());
    String base = "startupctx" + System.nanoTime();

    // Executor: released on success, rolled back and rethrown on failure.
    BridelinContextExecutor.execute(ctx -> FileSystem.createDirectory(new CreateDirectoryData(vs(), "/institution", base, "NO_USER@PUBLIC"), ctx));
    assertTrue(dm.resourceExists("/institution/" + base));
    IllegalStateException boom = assertThrows(IllegalStateException.class, () -> BridelinContextExecutor.execute(ctx -> {
      FileSystem.createDirectory(new CreateDirectoryData(vs(), "/institution/" + base, "gone", "NO_USER@PUBLIC"), ctx);
      throw new IllegalStateException("startup");
    }));
    // The executor rethrows the lambda's own exception, keeping its class and message.
    assertEquals("startup", boom.getMessage());
    // The directory made before the throw is gone, because the failure rolled the context back.
    assertFalse(dm.resourceExists("/institution/" + base + "/gone"));

    // Service transaction of the thread's cached context.
    FileSystem.createDirectory(new CreateDirectoryData(vs(), "/institution/" + base, "rolled", "NO_USER@PUBLIC"), BridelinContextUtil.getContext());
    // Rolling back through the service undoes work done on the thread's cached context, so the
    // service and getContext() share one transaction.
    svc.rollbackTransaction();
    assertFalse(dm.resourceExists("/institution/" + base + "/rolled"));
    FileSystem.createDirectory(new CreateDirectoryData(vs(), "/institution/" + base, "kept", "NO_USER@PUBLIC"), BridelinContextUtil.getContext());
    svc.commitTransaction();
    // The purge reports true, and the committed folder is still visible afterwards.
    assertTrue(svc.purgeBridelinContext());
    assertTrue(dm.resourceExists("/institution/" + base + "/kept"));

    // Nested overrides come off one at a time.
    Context c = BridelinContextUtil.getContext();
    assertInstanceOf(BridelinConnection.class, c);
    // Overrides are counted: two overrides need two restores, and after one restore the context
    // still holds the administrator manager.
    BridelinContextUtil.overrideSecurityManager(c);
    BridelinContextUtil.overrideSecurityManager(c);
    BridelinContextUtil.restoreSecurityManager(c);
    assertTrue(BridelinContextUtil.isAdminSecurityManager(c));
    BridelinContextUtil.restoreSecurityManager(c);
    assertFalse(BridelinContextUtil.isAdminSecurityManager(c));

    // Another user on the thread gets a context of its own.
    User b = HostExample.login("startup-ctx-b-" + System.nanoTime(), User.SystemRole.NONE);
    Context cb = BridelinContextUtil.getContext();
    // Logging in a different user on the same thread replaces the cached context instead of
    // reusing the first user's.
    assertNotSame(ca, cb);
    assertEquals(b.getUserName(), cb.getContextUser().getID());
  }

  @Test
  void storageDatabasesAreReachable() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    // Borrows a pooled connection for the docstore database by name; the finally block rolls back
    // and returns it, so it goes back to the pool with no open transaction.
    BridelinJDBCConnectionHelper h = BridelinJDBCConnectionPoolHelper.borrowConnection(BridelinData.getDocstoreName());
    try (ResultSet rs = h.prepareStatement("SELECT COUNT(*) FROM XYF_URLS WHERE FILE_NAME IN ('/users', '/library')").executeQuery())
    {
      rs.next();
      // Both top-level folders laid out by setup must have a row in XYF_URLS.
      assertEquals(2, rs.getInt(1));
    }
    finally
    {
      h.rollback();
      BridelinJDBCConnectionPoolHelper.returnConnection(h);
    }
    String report = svc.analyzeDatabase();
    // Passing the report as the message prints it in full when a section is missing.
    assertTrue(report.contains("Global Bridelin Schema"), report);
    assertTrue(report.contains("Bridelin Docstore Pool ["), report);
  }
}
