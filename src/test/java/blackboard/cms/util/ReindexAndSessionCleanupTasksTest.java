/*
 * Runs two timer tasks by their task-manager ids against content written through the document
 * managers, then checks the outcome in the in-memory store, the text index and CSConfig. Both
 * tests share one local file whose text is reindexed quokka, so any indexed copy should read back
 * exactly that.
 */
package blackboard.cms.util;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.util.CSConfig;
import blackboard.data.user.User;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;

import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.storageServer.search.content.index.TextIndex;

import host.HostExample;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The full-text reindex and the session folder clean-up, run as the host's timer would. */
@Timeout(60)
class ReindexAndSessionCleanupTasksTest
{
  static ContentSystemServiceEx service;
  static TaskManagerService tasks;
  static File local;

  @BeforeAll
  static void setUp() throws Exception
  {
    service = HostExample.start();
    HostExample.login("scheduled-tasks-admin", User.SystemRole.SYSTEM_ADMIN);
    tasks = TaskManagerServiceFactory.getInstance();
    local = File.createTempFile("scheduled-task", ".txt");
    Files.write(local.toPath(), "reindexed quokka".getBytes());
  }

  /**
   * Creates the folder if needed and stores the shared local file there, returning the full path.
   */
  static String write(String folder, String name) throws Exception
  {
    service.getPrivateDocumentManager().findOrCreateFolder(folder);
    service.getDocumentManagerEx().writeToContentSystem(local, folder, name, true);
    return folder + "/" + name;
  }

  static String indexed(String path)
  {
    // Index text for the blob of the file's latest version, or null when that blob was never
    // indexed.
    return TextIndex.get(MemoryStore.get().byPath(path).latest().blobId);
  }

  @Test
  void fullTextReindexCoversTheBaseAreasAndRecordsTheRun() throws Exception
  {
    String inst = write("/institution/fulltext", "a.txt");
    String user = write("/users/fulltext", "b.txt");
    String internal = write("/internal/fulltext", "c.txt");
    CSConfig.setFullText_Duration("30");
    assertTrue(tasks.runTask("cs.fulltext.index.update"));
    assertEquals("reindexed quokka", indexed(inst));
    assertEquals("reindexed quokka", indexed(user));
    // Content under /internal lies outside the areas the reindex covers, so it has no index text.
    assertNull(indexed(internal));
    assertEquals(BundleManagerFactory.getInstance().getBundle("cs_common").getString("status.completedsuccessfully"),
                 CSConfig.getFullText_LastRunStatus());
    Calendar started = CSConfig.getFullText_LastRunStarted();
    assertFalse(CSConfig.getFullText_LastRunFinished().before(started));

    // A duration that is no number stops the run before anything is recorded.
    CSConfig.setFullText_Duration("no number");
    try
    {
      // Waits past one second so a new start time would differ from the saved one; an equal value
      // then shows that no run was recorded.
      Thread.sleep(1100);
      tasks.runTask("cs.fulltext.index.update");
      assertEquals(started, CSConfig.getFullText_LastRunStarted());
    }
    finally
    {
      // Restores -1 so later runs are not stopped by the bad value.
      CSConfig.setFullText_Duration("-1");
    }
  }

  @Test
  void sessionCleanupRemovesOnlyOldFoldersOfNoLiveSession() throws Exception
  {
    BbSession live = BbSessionManagerServiceFactory.getServiceImpl().createSession();
    String[] hashes = { live.getBbSessionIdMd5(), "orphanold", "orphannew" };
    PrivateDocumentManager docs = service.getPrivateDocumentManager();
    Timestamp fourHoursAgo = new Timestamp(System.currentTimeMillis() - 4 * 3600_000L);
    for (String h : hashes)
    {
      // Session folders sit under a parent named by the first two characters of the hash, for
      // example orphanold under /internal/sessions/or.
      String dir = "/internal/sessions/" + h.substring(0, 2);
      docs.findOrCreateFolder(dir + "/" + h);
      // Every parent is made four hours old, but orphannew's own folder keeps its fresh creation
      // time, so its age alone decides whether it is removed.
      MemoryStore.get().byPath(dir).created = fourHoursAgo;
      if (!h.endsWith("new"))
      {
        MemoryStore.get().byPath(dir + "/" + h).created = fourHoursAgo;
      }
    }
    // orphanold holds a file, yet it is still expected to be removed.
    write("/internal/sessions/or/orphanold", "x.txt");

    assertTrue(tasks.runTask("bb.session.directory.cleanup"));
    assertTrue(docs.resourceExists("/internal/sessions/" + hashes[0].substring(0, 2) + "/" + hashes[0]));
    assertFalse(docs.resourceExists("/internal/sessions/or/orphanold"));
    assertTrue(docs.resourceExists("/internal/sessions/or/orphannew"));
  }
}
