/*
 * Builds one source course per instance in a started host: an administrator session, a course home
 * with three files in three folders, and two content items whose HTML links to those files by
 * permanent id. Course ids, user names and home paths all derive from a tag made of the caller's
 * name, a per-run time value and a counter, so each fixture in a run is distinct and the time part
 * keeps runs apart. Tests then use the helpers to add target courses, files and items, and to read
 * listings and file text back for assertions.
 */
package blackboard.cms.cxutil;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/** A source course: files in several folders and two items whose text links to them. */
final class CourseFilesFixture
{
  /**
   * Counts fixtures in this JVM; bumping it in each constructor keeps tags distinct even when two
   * tests pass the same name.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();
  /** Local course folders outlive the in-memory database, so names are unique per run too. */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);

  final ContentSystemServiceEx svc;
  final DocumentManagerEx dm;
  final String tag;
  final Course src;
  final String home;
  final ResourceFile a, b, c;
  final Content one, two;

  /** Boots the host, logs in an administrator and lays out /docs/a.txt, /docs/deep/b.html and /img/c.png. */
  CourseFilesFixture(String name) throws Exception
  {
    svc = HostExample.start();
    // The name sits inside the tag unchanged, so characters a test passes, such as '(' or '+',
    // reach the course ids and home paths.
    tag = "files" + name + RUN + COUNT.incrementAndGet();
    HostExample.login(tag + "admin", User.SystemRole.SYSTEM_ADMIN);
    dm = svc.getDocumentManagerEx();
    src = course("src");
    home = dm.findOrCreateCourseHomeDirectory(src).getLocation();
    dm.createFolder(home, "docs");
    dm.createFolder(home + "/docs", "deep");
    dm.createFolder(home, "img");
    a = file(home + "/docs", "a.txt", "AAA");
    b = file(home + "/docs/deep", "b.html", "<p>b</p>");
    c = file(home + "/img", "c.png", "PNG");
    // Commits the folders and files in the content system; the items are persisted afterwards
    // through their own persister.
    svc.commitTransaction();
    // Item one uses the stub-prefixed link form and item two plain /bbcswebdav/ paths, so tests
    // meet both link shapes.
    one = item(src, "one", "<p><a href=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-" + a.getPermanentId() + "\">a</a>"
                           + " <img src=\"@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-" + c.getPermanentId() + "\"/></p>");
    // a link to a file that does not exist: the harmless mistake
    two = item(src, "two", "<a href=\"/bbcswebdav/xid-" + b.getPermanentId() + "\">b</a> <a href=\"/bbcswebdav/xid-99999_1\">gone</a>");
  }

  /**
   * Persists a course whose id and title are both the tag plus suffix; its home folder is not
   * created here.
   */
  Course course(String suffix) throws Exception
  {
    Course crs = new Course();
    crs.setCourseId(tag + suffix);
    crs.setTitle(crs.getCourseId());
    CourseDbPersister.Default.getInstance().persist(crs);
    return crs;
  }

  ResourceFile file(String dir, String name, String text) throws Exception
  {
    // ThrowError is the duplicate-handling mode passed to the document manager for a name that
    // already exists in dir.
    return dm.createFile(dir, name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), IDocumentManager.DuplicateFileHandling.ThrowError);
  }

  /**
   * Static, so tests can add items to any course, targets included; the body is stored as HTML.
   */
  static Content item(Course crs, String title, String body) throws Exception
  {
    Content content = new Content();
    content.setCourseId(crs.getId());
    content.setTitle(title);
    content.setContentHandler("resource/x-bb-document");
    content.setBody(new FormattedText(body, FormattedText.Type.HTML));
    ContentDbPersister.Default.getInstance().persist(content);
    return content;
  }

  /** Locations under dir, relative to it. */
  Set<String> tree(String dir) throws Exception
  {
    // TreeSet keeps the paths sorted, so an assertion failure prints them in order; equality with
    // Set.of ignores order either way.
    Set<String> result = new TreeSet<String>();
    for (Resource r : dm.getDocumentListing(dir, DocumentManagerEx.SearchDepth.ALL))
    {
      // The listing includes dir itself, which would otherwise add an empty string.
      if (!r.getLocation().equals(dir))
      {
        // For dir /courses/x, the location /courses/x/img/c.png becomes /img/c.png.
        result.add(r.getLocation().substring(dir.length()));
      }
    }
    return result;
  }

  String text(String location) throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Buffers the whole file in memory, then decodes it as UTF-8, the same charset file() encodes
    // with.
    dm.writeToLocalOutputStream(location, out);
    return out.toString(StandardCharsets.UTF_8);
  }
}
