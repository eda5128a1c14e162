/*
 * Runs the index search verification task by name through the task manager, with its wait fields
 * cut short, and checks two results. The task must turn the IndexSearch tool setting on, and must
 * leave the verification folder with the same children it had before. Children are read straight
 * from MemoryStore, so the comparison sees the stored entries themselves. The first test runs the
 * task once so the folder exists before its contents are recorded.
 */
package blackboard.cms.search;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.user.User;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;

import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;

import host.HostExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The index search check, run as the host's timer would, with the task's own short waits. */
@Timeout(120)
class IndexSearchingVerificationTaskTest
{
  static final String NAME = "bb.bridelin.search.indexsearchingverification";
  static final String FOLDER = "/institution/internalVerification";
  static TaskManagerService tasks;

  @BeforeAll
  static void setUp() throws Exception
  {
    HostExample.start();
    HostExample.login("verification-admin", User.SystemRole.SYSTEM_ADMIN);
    tasks = TaskManagerServiceFactory.getInstance();
  }

  /**
   * Whatever is left after removing the earlier names must be empty, and the sizes must match;
   * together these mean the two sets are equal.
   */
  static void assertSameChildren(Set<String> before)
  {
    Set<String> left = children();
    left.removeAll(before);
    assertEquals(Collections.emptySet(), left);
    assertEquals(before.size(), children().size());
  }

  static Set<String> children()
  {
    Set<String> names = new TreeSet<String>();
    for (Node n : MemoryStore.get().children(FOLDER))
    {
      // Collects full paths into a TreeSet, so the sets compare regardless of the store's order.
      names.add(n.path);
    }
    return names;
  }

  static void runQuickly()
  {
    // Shortens the task's waits before runTask, which must answer true.
    IndexSearchingVerificationTask task = (IndexSearchingVerificationTask) tasks.getTask(NAME);
    task._sleepTime = 1L;
    task._maxSleepTime = 8L;
    assertTrue(tasks.runTask(NAME));
  }

  @Test
  void probeFoundSwitchesIndexSearchOnAndIsRemoved() throws Exception
  {
    ContentSystemSettings.Tool.IndexSearch.setIsAvailable(false);
    runQuickly(); // makes the folder on a first run
    Set<String> before = children();
    // Reset to off, because the first run may already have switched it on.
    ContentSystemSettings.Tool.IndexSearch.setIsAvailable(false);
    runQuickly();
    assertTrue(ContentSystemSettings.Tool.IndexSearch.isAvailable());
    assertSameChildren(before);
  }

  /** Every probe name taken: the renamed probe is the one searched for and removed; the others stay. */
  @Test
  void renamedProbeIsTheOneRemoved() throws Exception
  {
    File local = File.createTempFile("verification-probe", ".txt");
    Files.write(local.toPath(), "probe".getBytes());
    DocumentManagerEx docs = HostExample.start().getDocumentManagerEx();
    for (int i = 0; i < 1000; i++)
    {
      // Fills the names indexSearchingVerification-0.txt through
      // indexSearchingVerification-999.txt, so these 1000 files are part of the set recorded
      // before the run.
      docs.writeToContentSystem(local, FOLDER, "indexSearchingVerification-" + i + ".txt", true);
    }
    Set<String> before = children();
    runQuickly();
    assertSameChildren(before);
    assertTrue(ContentSystemSettings.Tool.IndexSearch.isAvailable());
  }
}
