/*
 * Tests the resource link manager, the link checker and the VTBE parser against a running host.
 * Each test starts the host, logs in a fresh system admin and creates its own folder under
 * /institution, with files whose content is their own name. Links are keyed by course, parent item
 * id and file location, and the assertions follow one set of links from registration through
 * queries, re-parenting, unregistering and the queued "resource_link_reconciler" task. The helpers
 * supply unique names, random content item ids, persisted courses and a wait for the task queue to
 * drain.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.base.FormattedText;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.cxutil.VTBEParserUtil;
import blackboard.cms.linkcheck.CSLink;
import blackboard.cms.linkcheck.CSLinkChecker;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Links between course items and files, the "resource_link_reconciler" task, link checking in HTML. */
@Timeout(60)
class ResourceLinkTest
{
  static String uniq()
  {
    return "links" + System.nanoTime();
  }

  static Resource file(DocumentManagerEx dm, String dir, String name) throws Exception
  {
    // Rename handling means a repeated name gets a new file instead of an error. The content is
    // the name's bytes, so "a.txt" holds 5 bytes.
    return dm.createFile(dir, name, new ByteArrayInputStream(name.getBytes()), DocumentManager.DuplicateFileHandling.Rename);
  }

  static Id item() throws Exception
  {
    // Builds ids of the form "_<n>_1" from the low digits of nanoTime, for example ...1234567
    // gives "_1234568_1"; the +1 avoids a zero when the digits are all zero.
    return Id.generateId(Content.DATA_TYPE, "_" + (System.nanoTime() % 10000000 + 1) + "_1");
  }

  static Course course() throws Exception
  {
    Course c = new Course();
    c.setCourseId(uniq());
    c.setTitle("links course");
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  static void idle() throws Exception
  {
    // Fails the test if queued tasks are still running after 30 seconds.
    assertTrue(QueuedTaskManagerFactory.getInstance().waitUntilIdle(30, TimeUnit.SECONDS));
  }

  @Test
  void registerQueryUnregisterAndReconcile() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    String dir = "/institution/" + uniq();
    // "/institution/" has 13 characters, so substring(13) leaves just the new folder's name.
    dm.createFolder("/institution", dir.substring(13));
    Resource a = file(dm, dir, "a.txt"), b = file(dm, dir, "b.txt"), c = file(dm, dir, "c.txt");
    Course course = course();
    Id p1 = item(), p2 = item(), p3 = item();
    ResourceLinkManager lm = svc.getResourceLinkManager();
    // p2 links a twice, and c is linked with Id.UNSET_ID as parent. The checks below expect a to
    // have two links (p1 and p2), so the repeat adds nothing, and they expect c to stay unlinked.
    lm.registerResourceLink(course.getId(), p1, a.getLocation());
    lm.registerResourceLink(course.getId(), p2, a.getLocation());
    lm.registerResourceLink(course.getId(), p2, a.getLocation());
    lm.registerResourceLink(course.getId(), p2, b.getLocation());
    lm.registerResourceLink(course.getId(), Id.UNSET_ID, c.getLocation());

    assertTrue(lm.isLinked(a.getPermanentId()));
    assertFalse(lm.isLinked(c.getPermanentId()));
    assertEquals(2, lm.getResourceLinks(a.getLocation()).size());
    // p2 links both a and b.
    assertEquals(2, lm.getResourceLinksByCourseIdAndParentId(course.getId(), p2).size());
    assertEquals(1, lm.getLinkingCoursesByLocation(a.getLocation()).size());
    assertTrue(lm.isResourceLinked(a.getLocation()));
    assertFalse(lm.isResourceLinked(c.getLocation()));
    assertTrue(lm.containsLinkedResources(dir));

    // Moves p1's single link to p3.
    lm.updateParentIdOfResourceLinks(course.getId(), p1, p3);
    assertEquals(1, lm.getResourceLinksByCourseIdAndParentId(course.getId(), p3).size());
    lm.unregisterResourceLink(p2, a.getLocation());
    // a stays linked through p3 after p2 lets go of it.
    assertTrue(lm.isLinked(a.getPermanentId()));
    lm.unregisterResourceLink(p2, b.getLocation());
    // b had only p2, so dropping that link clears its linked flag.
    assertFalse(lm.isLinked(b.getPermanentId()));

    // a linked file stays, an unlinked one goes
    lm.removeFileIfNoLinkExists(a.getLocation());
    assertTrue(dm.resourceExists(a.getLocation()));
    lm.removeFileIfNoLinkExists(c.getLocation());
    assertFalse(dm.resourceExists(c.getLocation()));

    // an invalid parent drops all the course's links; the queued reconciler then clears "linked"
    lm.registerResourceLink(course.getId(), p2, b.getLocation());
    lm.unregisterResourceLinks(course.getId(), Id.UNSET_ID);
    // The linked flags are cleared by the queued reconciler, so the checks after this must wait
    // for the queue to go idle.
    idle();
    assertTrue(lm.getResourceLinks(a.getLocation()).isEmpty());
    assertFalse(lm.isLinked(a.getPermanentId()));
    assertFalse(lm.isLinked(b.getPermanentId()));
    assertTrue(QueuedTaskManagerFactory.getInstance().getTasks().stream().noneMatch(
        t -> "resource_link_reconciler".equals(t.getType()) && t.getStatus() != QueueTask.Status.COMPLETE));
  }

  @Test
  void embeddedLinksRegisteredFromHtml() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    String dir = "/institution/" + uniq();
    dm.createFolder("/institution", dir.substring(13));
    Resource a = file(dm, dir, "a.txt"), b = file(dm, dir, "b.txt");
    Course course = course();
    Id p = item();
    // The third link's xid belongs to no file created here. The expected count of 2 below shows
    // that only ids that resolve to files get registered.
    String html = "<p><img src=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-" + a.getPermanentId() + "\" alt=\"a\">"
                  + "<a href=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-" + b.getPermanentId() + "\">b</a>"
                  + "<a href=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-999999_1\">gone</a></p>";
    ResourceLinkManager lm = svc.getResourceLinkManager();
    lm.registerEmbeddedResourceLinks(course.getId(), p, new FormattedText(html, FormattedText.Type.HTML));
    assertEquals(2, lm.getResourceLinksByCourseIdAndParentId(course.getId(), p).size());
    assertTrue(lm.isLinked(a.getPermanentId()) && lm.isLinked(b.getPermanentId()));
    Id p2 = item();
    // The same markup marked as plain text yields no links, so only HTML is parsed for links.
    assertTrue(lm.registerEmbeddedResourceLinks(course.getId(), p2, new FormattedText(html, FormattedText.Type.PLAIN_TEXT)).isEmpty());
  }

  @Test
  void linkCheckerAndParser() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq(), User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    String dirName = uniq();
    dm.createFolder("/institution", dirName);
    String dir = "/institution/" + dirName;
    Resource a = file(dm, dir, "a b.txt"), c = file(dm, dir, "c.txt");
    String stub = "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav";
    // The HTML refers to the file with a space as "a%20b.txt", refers to c once with a query
    // string and once by xid, and adds a missing file. That gives four links over three distinct
    // paths, which is why the status map has 3 entries and getCSLinks has 4.
    String html = "<a href=\"" + stub + dir + "/a%20b.txt\">a</a><img src=\"" + stub + dir + "/c.txt?x=1\">"
                  + "<a href=\"" + stub + "/xid-" + c.getPermanentId() + "\">c</a><a href=\"" + stub + dir + "/gone.txt\">g</a>";
    Context ctx = BridelinContextUtil.getContext();
    try
    {
      // "a b.txt" is closed to other users
      FileSystem.findEntry(null, a.getLocation(), false, ctx).getAccessControlEntry("AUTHENTICATED@PUBLIC").setReadable(false);
      ctx.commitContext();
      // A null principal gets OK for the closed file, while a fresh user principal gets
      // NEEDS_PERM_CHANGE.
      for (String principal : new String[] {null, "BB:U:" + uniq()})
      {
        CSLinkChecker checker = new CSLinkChecker(principal, ctx);
        Id i1 = item(), i2 = item();
        // The same HTML is parsed twice, once as a string and once as FormattedText, each under
        // its own source, so every link records 2 sources.
        checker.parseTextBlock(html, new CSLink.LinkSource("one", i1));
        checker.parseTextBlock(new FormattedText(html, FormattedText.Type.HTML), new CSLink.LinkSource("two", i2));
        Map<String, Integer> status = new HashMap<String, Integer>();
        for (CSLink link : checker.getCSLinks())
        {
          status.put(link.getPath(), link.getStatus());
          int sources = 0;
          for (java.util.Iterator<CSLink.LinkSource> it = link.getLinkSources(); it.hasNext(); it.next())
          {
            sources++;
          }
          assertEquals(2, sources);
        }
        assertEquals(principal == null ? CSLink.STATUS_OK : CSLink.STATUS_NEEDS_PERM_CHANGE, status.get(a.getLocation()));
        assertEquals(CSLink.STATUS_NOT_FOUND, status.get(dir + "/gone.txt"));
        assertEquals(3, status.size());
        assertEquals(4, checker.getCSLinks().size());
        assertEquals("text/plain", checker.getCSLink("/xid-" + c.getPermanentId()).getMimeType());
      }
    }
    finally
    {
      // Releases the context even when an assertion fails.
      BridelinContextUtil.releaseContext(ctx);
    }

    String vtbe = "<a href=\"/bbcswebdav/xid-" + a.getPermanentId() + "\">x</a> <img src=\"/bbcswebdav/xid-" + c.getPermanentId() + "\">";
    assertEquals("<a href=\"/bbcswebdav/xid-77_1\">x</a> <img src=\"/bbcswebdav/xid-" + c.getPermanentId() + "\">",
                 VTBEParserUtil.parseWebDavVTBEText(vtbe, old -> old.equals(a.getPermanentId()) ? "77_1" : null));
    assertEquals(Set.of(a.getPermanentId(), c.getPermanentId()), VTBEParserUtil.parseWebDavVTBETextList(vtbe));
    // Returns a's id, the first xid in the text.
    assertEquals(a.getPermanentId(), VTBEParserUtil.getFileId(vtbe));
    // Null text yields an empty string without calling the mapper's result.
    assertEquals("", VTBEParserUtil.parseWebDavVTBEText(null, old -> "x"));
  }
}
