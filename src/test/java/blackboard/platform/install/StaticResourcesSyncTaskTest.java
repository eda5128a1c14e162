/*
 * Runs the static resources sync in a host started once for the class with an admin login. The
 * first test triggers the sync through the task manager. It puts two files in a content-system
 * source folder and seeds the target with stale entries, including a file where the source has a
 * folder. It then checks the copies, the deletions and the saved run time, and finally restores
 * the default source location. The second test points the target at a plain file to check the
 * failure message.
 */
package blackboard.platform.install;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;

import host.HostExample;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The static resources sync, run as the host's timer would. */
@Timeout(60)
class StaticResourcesSyncTaskTest
{
  static ContentSystemServiceEx service;

  @BeforeAll
  static void setUp() throws Exception
  {
    service = HostExample.start();
    HostExample.login("static-admin", User.SystemRole.SYSTEM_ADMIN);
  }

  /**
   * Decodes with the platform charset, which is enough for the ASCII text written here.
   */
  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  void changedFilesCopiedOrphansDeletedRunTimeSaved() throws Exception
  {
    File local = File.createTempFile("static", ".txt");
    Files.write(local.toPath(), "static content".getBytes());
    // The finally block resets the source to the default and asserts the reset took effect.
    ResourceFolder src = StaticResourcesConfigUtil.saveSourceLocation("/internal/static-resources-source");
    try
    {
      service.getPrivateDocumentManager().findOrCreateFolder(src.getLocation() + "/css");
      service.getDocumentManagerEx().writeToContentSystem(local, src.getLocation() + "/css", "a.css", true);
      service.getDocumentManagerEx().writeToContentSystem(local, src.getLocation(), "b.txt", true);
      File dst = new StaticResourcesSyncTask().getTargetLocation();
      // Wipes the target first so that only the seeded entries exist before the run.
      FileUtils.deleteQuietly(dst);
      assertTrue(new File(dst, "stale/deep").mkdirs());
      // The sync has to replace this file with a folder to write css/a.css.
      Files.write(new File(dst, "css").toPath(), new byte[] { 1 }); // a file where the source has a folder
      Files.write(new File(dst, "stale.txt").toPath(), new byte[] { 1 });
      // Clearing the key ensures the time checked afterwards was written by this run.
      SystemRegistryUtil.setString(StaticResourcesConfigUtil.LAST_EXECUTION_TIME_KEY, null);
      // In seconds, to match the stored run time it is compared with.
      long before = System.currentTimeMillis() / 1000;

      assertTrue(TaskManagerServiceFactory.getInstance().runTask("bb.static_resource_sync"));
      assertEquals("static content", read(new File(dst, "css/a.css")));
      assertEquals("static content", read(new File(dst, "b.txt")));
      assertFalse(new File(dst, "stale").exists());
      assertFalse(new File(dst, "stale.txt").exists());
      assertTrue(Long.parseLong(SystemRegistryUtil.getRawString(StaticResourcesConfigUtil.LAST_EXECUTION_TIME_KEY, null)) >= before);
    }
    finally
    {
      assertEquals(StaticResourcesConfigUtil.getDefaultLocation(), StaticResourcesConfigUtil.reset().getLocation());
    }
  }

  /** A web root that cannot be read fails the run with its own message, whatever its path holds. */
  @Test
  void unreadableWebRootFailsWithItsMessage() throws Exception
  {
    // The name contains "%d", so a message built as a format pattern would not match the raw path.
    File root = File.createTempFile("web-root-100%done", ".txt");
    // Overrides the target with a regular file, which cannot be read as a directory.
    StaticResourcesSyncTask task = new StaticResourcesSyncTask()
    {
      @Override
      File getTargetLocation()
      {
        return root;
      }
    };
    Exception e = assertThrows(Exception.class, task::execute);
    assertEquals("Skipping static resource initialization: cannot read directory '" + root.getAbsolutePath() + "'", e.getMessage());
  }
}
