/*
 * Drives BridelinOrphanCleanupTask through the host's task manager and reruns the run-once upgrade
 * listeners, checking their effects in the system registry and the private content tree. The
 * task's progress lives in two registry keys, a continuation token and a running count: start()
 * seeds them, and token() and count() read them back. A run ends either with the complete token
 * and the task unregistered, or with a saved token and the task still registered. Tests that
 * register the task unregister it in finally so a failure leaves no task behind.
 * runOnceListenersAgain clears the listeners' done flags before running them.
 */
package blackboard.cms.util;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.upgrade.UpgradeListenerRunner;

import com.bridelin.storageServer.api.BlobErrorInfo;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.blobOrphans.OrphanHandler;
import com.bridelin.storageServer.api.blobOrphans.OrphanRemover;

import host.HostExample;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The orphan blob clean-up task and the run-once upgrade listeners, run as the host would. */
@Timeout(60)
class OrphanCleanupAndUpgradeListenersTest
{
  /**
   * Root of the internal course folders that the stranded-folder listener scans.
   */
  static final String COURSES = "/internal/courses/";
  static ContentSystemServiceEx service;
  static TaskManagerService tasks;

  @BeforeAll
  static void setUp() throws Exception
  {
    service = HostExample.start();
    HostExample.login("cleanup-admin", User.SystemRole.SYSTEM_ADMIN);
    tasks = TaskManagerServiceFactory.getInstance();
  }

  static String token()
  {
    // The null default makes an unset key read as null.
    return SystemRegistryUtil.getString(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_SYS_REG_KEY, null);
  }

  static String count()
  {
    return SystemRegistryUtil.getString(BridelinOrphanCleanupTask.CLEANUP_COUNT_SYS_REG_KEY, null);
  }

  /**
   * Seeds both registry keys before a run; the task resumes from this token and adds to this
   * count.
   */
  static void start(String token, String count)
  {
    SystemRegistryUtil.setString(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_SYS_REG_KEY, token);
    SystemRegistryUtil.setString(BridelinOrphanCleanupTask.CLEANUP_COUNT_SYS_REG_KEY, count);
  }

  @Test
  void orphanCleanupResumesFinishesAndUnregisters()
  {
    // Registers only if missing, since an earlier test may have left the task registered.
    if (!tasks.isRegistered(BridelinOrphanCleanupTask.LOCK_ID))
    {
      tasks.registerTask(BridelinOrphanCleanupTask.LOCK_ID, new BridelinOrphanCleanupTask());
    }
    start("saved-token", "7");
    // With the default remover the run finishes: the token becomes complete, the count stays at
    // the seeded 7, and the task unregisters itself.
    assertTrue(tasks.runTask(BridelinOrphanCleanupTask.LOCK_ID));
    assertEquals(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_COMPLETE, token());
    assertEquals("7", count());
    assertFalse(tasks.isRegistered(BridelinOrphanCleanupTask.LOCK_ID));

    // A saved count that is no number restarts counting from 0.
    start("saved-token", "no number");
    // Registered again because the finished run removed it.
    tasks.registerTask(BridelinOrphanCleanupTask.LOCK_ID, new BridelinOrphanCleanupTask());
    tasks.runTask(BridelinOrphanCleanupTask.LOCK_ID);
    assertEquals("0", count());
    assertEquals(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_COMPLETE, token());
  }

  /** The timer runs one task object again and again: each run keeps its own error list and count. */
  @Test
  void orphanCleanupStoppedEarlyFinishesOnTheNextRun()
  {
    // Stub remover: the first call reports 5001 failed blobs and a next token, later calls report
    // no errors and an empty token. Each call passes 10, 3 and 1 as counts, and the asserts show 3
    // being added to the saved count.
    OrphanRemover remover = new OrphanRemover()
    {
      int _runs;

      @Override
      public boolean findAndHandleOrphansRestart(String continuationToken, OrphanHandler handler)
      {
        List<BlobErrorInfo> errors = new ArrayList<BlobErrorInfo>();
        // _runs counts calls on this one task object, so only the first call gets errors.
        boolean first = ++_runs == 1;
        for (int i = 0; first && i < 5001; i++)
        {
          errors.add(new BlobErrorInfo("failed-blob-" + i, 1L, "failed"));
        }
        // An empty token marks the last batch, which ends the pass.
        handler.continueWithNextBatch(first ? "next-token" : "", errors, 10L, 3L, 1L);
        return true;
      }
    };
    start("start-token", "0");
    BridelinOrphanCleanupTask task = new BridelinOrphanCleanupTask(remover, new BridelinOrphanCleanupTask.LearnOrphanHandler());
    tasks.registerTask(BridelinOrphanCleanupTask.LOCK_ID, task);
    tasks.runTask(BridelinOrphanCleanupTask.LOCK_ID);
    // First run: the token is saved, the count goes 0+3=3, and the task stays registered for
    // another run.
    assertEquals("next-token", token());
    assertEquals("3", count());
    assertTrue(tasks.isRegistered(BridelinOrphanCleanupTask.LOCK_ID));

    try
    {
      // Second run on the same object: the first run's 5001 errors must not carry over; the empty
      // token ends the pass, the count goes 3+3=6 and the task unregisters itself.
      tasks.runTask(BridelinOrphanCleanupTask.LOCK_ID);
      assertEquals(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_COMPLETE, token());
      assertEquals("6", count());
      assertFalse(tasks.isRegistered(BridelinOrphanCleanupTask.LOCK_ID));
    }
    finally
    {
      // Clears the registration even when an assertion failed.
      tasks.unRegisterTask(BridelinOrphanCleanupTask.LOCK_ID);
    }
  }

  /** Without a cloud location no pass runs, so the task stays registered for a later run. */
  @Test
  void orphanCleanupWithoutCloudLocationTriesAgain()
  {
    // Empty token, and no cloud storage location is set up on the host.
    start("", "0");
    tasks.registerTask(BridelinOrphanCleanupTask.LOCK_ID, new BridelinOrphanCleanupTask());
    try
    {
      tasks.runTask(BridelinOrphanCleanupTask.LOCK_ID);
      assertNotEquals(BridelinOrphanCleanupTask.CONTINUATION_TOKEN_COMPLETE, token());
      assertTrue(tasks.isRegistered(BridelinOrphanCleanupTask.LOCK_ID));
    }
    finally
    {
      tasks.unRegisterTask(BridelinOrphanCleanupTask.LOCK_ID);
    }
  }

  static void runOnceListenersAgain() throws Exception
  {
    // Each run-once listener is gated by a boolean registry flag; all three must be false before
    // runUpgradeListeners, or the listeners would skip their work.
    SystemRegistryUtil.setBoolean("bridelin.temp.dir.cleaned", false);
    SystemRegistryUtil.setBoolean(new DeleteStrandedInternalCourseFilesUpgradeListener().getFullRegistryKey(), false);
    SystemRegistryUtil.setBoolean(BridelinOneTimeActivityImagesRepair.BRIDELIN_ACTIVITY_IMAGES_REPAIR_KEY, false);
    UpgradeListenerRunner.runUpgradeListeners();
  }

  static String file(String folder, String name) throws Exception
  {
    // An empty temp file is enough because only the stored path matters.
    File local = File.createTempFile("upgrade", ".png");
    service.getPrivateDocumentManager().findOrCreateFolder(folder);
    service.getDocumentManagerEx().writeToContentSystem(local, folder, name, true);
    return folder + "/" + name;
  }

  @Test
  void upgradeCleansParseTempStrandedCourseFoldersAndMathImages() throws Exception
  {
    // Leftover files under the parse temp location, which the upgrade is expected to delete along
    // with the folder.
    File parseTemp = new File(Parameters.getParseTemporaryLocation(), "temp");
    new File(parseTemp, "leftover").mkdirs();
    Files.write(new File(parseTemp, "leftover/x.tmp").toPath(), new byte[] { 1 });
    Course course = new Course();
    course.setCourseId("upgrade-kept");
    course.setTitle("Upgrade");
    // Only upgrade-kept has a course; the gone folders have none and are the stranded ones.
    CourseDbPersister.Default.getInstance().persist(course);
    PrivateDocumentManager docs = service.getPrivateDocumentManager();
    // Expected to survive next to course upgrade-kept even though its case differs.
    String kept = COURSES + "Upgrade-Kept";
    docs.findOrCreateFolder(COURSES + "upgrade-gone1");
    docs.findOrCreateFolder(COURSES + "upgrade-gone2");
    String attempt = COURSES + "upgrade-kept/gradebook/submission/attempt/a1/embedded";
    String blog = COURSES + "upgrade-kept/blog/p1";
    // Math Images folders under a submission attempt's embedded folder and under a blog post
    // folder should have their files moved up one level and the folders removed; the one under
    // other is left as it is.
    file(attempt + "/Math Images", "m1.png");
    file(blog + "/Math Images", "m2.png");
    file(blog + "/Math Images", "m3.png");
    String other = file(COURSES + "upgrade-kept/other/Math Images", "m4.png");
    docs.findOrCreateFolder(kept);

    runOnceListenersAgain();

    assertFalse(parseTemp.exists());
    assertFalse(docs.resourceExists(COURSES + "upgrade-gone1"));
    assertFalse(docs.resourceExists(COURSES + "upgrade-gone2"));
    assertTrue(docs.resourceExists(kept));
    assertTrue(docs.resourceExists(attempt + "/m1.png"));
    assertTrue(docs.resourceExists(blog + "/m2.png"));
    assertTrue(docs.resourceExists(blog + "/m3.png"));
    assertFalse(docs.resourceExists(attempt + "/Math Images"));
    assertFalse(docs.resourceExists(blog + "/Math Images"));
    assertTrue(docs.resourceExists(other));
  }

  /** Pages shift back by the folders removed, so no folder is skipped with pages of one. */
  @Test
  void strandedCourseFoldersAreAllFoundPageByPage() throws Exception
  {
    PrivateDocumentManager docs = service.getPrivateDocumentManager();
    for (int i = 0; i < 4; i++)
    {
      docs.findOrCreateFolder(COURSES + "upgrade-page" + i);
    }
    int pageSize = DeleteStrandedInternalCourseFilesUpgradeListener.PAGE_SIZE;
    // PAGE_SIZE is static and shared, so it is set to 1 to force one folder per page and restored
    // in finally.
    DeleteStrandedInternalCourseFilesUpgradeListener.PAGE_SIZE = 1;
    try
    {
      runOnceListenersAgain();
    }
    finally
    {
      DeleteStrandedInternalCourseFilesUpgradeListener.PAGE_SIZE = pageSize;
    }
    for (int i = 0; i < 4; i++)
    {
      assertFalse(docs.resourceExists(COURSES + "upgrade-page" + i));
    }
  }
}
