/*
 * Tests the recycle-bin manager: turning an area's bin on and off through a queued task,
 * per-folder bins with their quota, deleting and emptying, and the rules that say whether a path
 * is a bin. The tests work on the store directly through admin(), which runs each action under an
 * overridden security manager and commits it. Each test creates its own folder, named by start(),
 * so tests do not collide. Work that goes through the queue is checked only after idle() confirms
 * the queue has drained.
 */
package blackboard.cms.recyclebin;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.recyclebin.RecycleBinManager;
import blackboard.cms.recyclebin.impl.RecycleBinManagerImpl;
import blackboard.data.user.User;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Recycle bins through RecycleBinManager.Default and the queued task type "T". */
@Timeout(60)
class RecycleBinTest
{
  /**
   * The bin folder name from the settings; bin paths are a parent path plus "/" plus this name.
   */
  static final String RB = ContentSystemSettings.Docstore.getRecycleBinName();

  static String start() throws Exception
  {
    HostExample.start();
    HostExample.login("recyclebin" + System.nanoTime(), User.SystemRole.SYSTEM_ADMIN);
    // A second nanoTime call, so the folder name differs from the login name made just before it.
    return "recyclebin" + System.nanoTime();
  }

  /** Runs the action in an overridden (admin) context and commits. */
  interface Action<T> { T run(Context ctx) throws Exception; }

  /**
   * The security manager is overridden before the action runs, and the commit happens only if the
   * action succeeds. The finally block restores the security manager and then releases the
   * context, whether or not the action threw.
   */
  static <T> T admin(Action<T> a) throws Exception
  {
    Context ctx = BridelinContextUtil.getContext();
    BridelinContextUtil.overrideSecurityManager(ctx);
    try
    {
      T t = a.run(ctx);
      ctx.commitContext();
      return t;
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  static void mkdir(String parent, String name) throws Exception
  {
    admin(ctx -> FileSystem.createDirectory(new CreateDirectoryData(BridelinData.getVirtualServer(), parent, name, "NO_USER@PUBLIC"), ctx));
  }

  static FileSystemEntry find(String path) throws Exception
  {
    return admin(ctx -> FileSystem.findEntry(BridelinData.getVirtualServer(), path, false, ctx));
  }

  static String trash(String path) throws Exception
  {
    // Returns the bin path linked to a folder, or "" when none is linked. The cast fails for an
    // entry that is not a directory.
    return admin(ctx -> ((FileSystemDirectory) FileSystem.findEntry(BridelinData.getVirtualServer(), path, false, ctx)).getTrashcanPath());
  }

  static void idle() throws Exception
  {
    // waitUntilIdle answers false if the queue is still busy after 30 seconds, which fails the
    // test rather than letting it check half-done work.
    assertTrue(QueuedTaskManagerFactory.getInstance().waitUntilIdle(30, TimeUnit.SECONDS));
  }

  @Test
  void activateAndDeactivateAreaBinThroughQueuedTask() throws Exception
  {
    String n = start();
    String inst = BridelinData.Inst.getTLDName();
    mkdir(inst, n);
    mkdir(inst + "/" + n, "sub");
    RecycleBinManagerImpl rb = RecycleBinManager.Default.getInstance();
    try
    {
      // The change runs as a queued task, so its effects are read only after idle().
      rb.changeRecycleBinStatus(inst, true);
      idle();
      assertTrue(rb.isRecycleBinEnabled(inst));
      assertFalse(ContentSystemSettings.RecycleBin.Institution.getHasPendingOperation());
      // A folder two levels below the area reports the area's own bin, whose content type is
      // "trash".
      assertEquals(inst + "/" + RB, trash(inst + "/" + n + "/sub"));
      assertEquals("trash", find(inst + "/" + RB).getFileContentType());
      // reduce((a, b) -> b) keeps the last task of type "T" that getTasks returns.
      QueueTask task = QueuedTaskManagerFactory.getInstance().getTasks().stream()
          .filter(t -> "T".equals(t.getType())).reduce((a, b) -> b).get();
      assertEquals(QueueTask.Status.COMPLETE, task.getStatus());
      assertEquals("admin.settings.managerecyclebins.saved", task.getResults());
    }
    finally
    {
      // Switched off again in finally, so later tests see the area without a bin; afterwards the
      // sub folder reports "".
      rb.changeRecycleBinStatus(inst, false);
      idle();
    }
    assertFalse(rb.isRecycleBinEnabled(inst));
    assertEquals("", trash(inst + "/" + n + "/sub"));
    // an area without a bin is refused before anything is queued
    assertThrows(IllegalArgumentException.class, () -> rb.changeRecycleBinStatus("/nosucharea", true));
  }

  @Test
  void emptyAndDeleteAndPathRules() throws Exception
  {
    String n = start();
    String inst = BridelinData.Inst.getTLDName();
    RecycleBinManagerImpl rb = RecycleBinManager.Default.getInstance();
    mkdir(inst, n);
    String dir = inst + "/" + n;
    rb.createIndividualRecycleBin(dir);
    String bin = dir + "/" + RB;
    for (String f : new String[] {"a.txt", "b.txt"})
    {
      admin(ctx -> FileSystem.createFile(new CreateFileData(BridelinData.getVirtualServer(), bin, f, "text/plain", "NO_USER@PUBLIC",
          new ByteArrayInputStream(f.getBytes())), ctx));
    }
    // false gives one entry and true gives three, a difference of the two files just added to the
    // bin.
    assertEquals(1, admin(ctx -> rb.getRecyleBinDirectorySet(ctx, dir, false)).size());
    assertEquals(3, admin(ctx -> rb.getRecyleBinDirectorySet(ctx, dir, true)).size());
    // Deleting null is accepted without an error; only a.txt is removed.
    admin(ctx -> { rb.delete(FileSystem.findEntry(BridelinData.getVirtualServer(), bin + "/a.txt", false, ctx), ctx); rb.delete(null, ctx); return null; });
    assertNull(find(bin + "/a.txt"));
    assertNotNull(find(bin + "/b.txt"));
    // Emptying the folder, not the bin, removes the remaining file and the bin folder itself.
    admin(ctx -> { rb.empty((FileSystemDirectory) FileSystem.findEntry(BridelinData.getVirtualServer(), dir, false, ctx), ctx); return null; });
    assertNull(find(bin + "/b.txt"));
    assertNull(find(bin));

    // A bin directly under a course folder counts, one at the root does not, and a path inside a
    // bin is not itself a bin.
    assertTrue(rb.isRecycleBinDirectory("/courses/C1/" + RB));
    assertFalse(rb.isRecycleBinDirectory("/" + RB));
    assertFalse(rb.isRecycleBinDirectory("/courses/C1/" + RB + "/x"));
    // The bin directly under /institution and anything inside a course bin are in a bin, but a bin
    // name placed one level deeper, under x, is not.
    assertTrue(rb.isInRecycleBinDirectory("/institution/" + RB));
    assertTrue(rb.isInRecycleBinDirectory("/courses/C1/" + RB + "/x.txt"));
    assertFalse(rb.isInRecycleBinDirectory("/courses/C1/x/" + RB));
  }

  @Test
  void individualBinsSwitchAndQuota() throws Exception
  {
    String n = start();
    String users = BridelinData.Users.getTLDName();
    RecycleBinManagerImpl rb = RecycleBinManager.Default.getInstance();
    mkdir(users, n);
    mkdir(users + "/" + n, "sub");
    // Both the folder and its sub folder report this per-folder bin. A new bin has a quota of -1.
    rb.createIndividualRecycleBin(users + "/" + n);
    String bin = users + "/" + n + "/" + RB;
    assertEquals(bin, trash(users + "/" + n));
    assertEquals(bin, trash(users + "/" + n + "/sub"));
    assertEquals(-1L, ((FileSystemDirectory) find(bin)).getDirectoryQuota());

    // The setting "5" becomes 5 * 1024 * 1024 = 5242880 bytes on the bin.
    rb.updateSharedQuotaSetting(users + "/" + n, "5");
    assertEquals(5L * 1024 * 1024, ((FileSystemDirectory) find(bin)).getDirectoryQuota());

    // restoring follows the area's (off) status: the folder's bin is unlinked, the bin kept
    assertFalse(rb.isRecycleBinEnabled(users));
    // The users area is off, so restoring unlinks the folder and its sub folder from the bin, and
    // both then report "".
    rb.restoreRecycleBinStatus(users, n);
    assertEquals("", trash(users + "/" + n));
    assertEquals("", trash(users + "/" + n + "/sub"));
    assertNotNull(find(bin));

    // a missing folder fails and leaves the caller's own override in place
    Context ctx = BridelinContextUtil.getContext();
    BridelinContextUtil.overrideSecurityManager(ctx);
    try
    {
      // After the failure, the context still holds the admin security manager that this test
      // installed.
      assertThrows(RuntimeException.class, () -> rb.createIndividualRecycleBin(users + "/" + n + "nope", ctx));
      assertSame(FileSystemAdminSecurityManager.getInstance(), ctx.getContextFileSystemSecurityManager6());
    }
    finally
    {
      BridelinContextUtil.restoreSecurityManager(ctx);
      BridelinContextUtil.releaseContext(ctx);
    }
  }
}
