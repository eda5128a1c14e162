/*
 * Tests the private course-file manager, the /internal area and the per-feature folders for
 * plug-ins, queue tasks, avatars, branding and sessions against a running host. Each test first
 * calls start, which fills the shared fields with the content service, a fresh system-admin login
 * and the two document managers. The id from start is unique per call, so it keeps the course ids,
 * folder names and plug-in rows of one test apart from every other run. The tree and read helpers
 * check results through the general document manager and the private manager's stream output.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.StandInDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.QueueTaskDocumentManager;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionManagerServiceImpl;
import blackboard.platform.user.MyPlacesUtil;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Private course files, the internal area and the feature folders. */
@Timeout(120)
class PrivateAndFeatureFoldersTest
{
  ContentSystemServiceEx svc;
  DocumentManagerEx dm;
  PrivateDocumentManager pm;
  String id;
  User user;

  /**
   * Must run before anything that uses the fields; the nanoTime suffix keeps course ids, folders
   * and the login name unique across tests and runs.
   */
  void start() throws Exception
  {
    svc = HostExample.start();
    id = "private-" + System.nanoTime();
    user = HostExample.login("u" + id, User.SystemRole.SYSTEM_ADMIN);
    dm = svc.getDocumentManagerEx();
    pm = svc.getPrivateDocumentManager();
  }

  /**
   * Persists the course so the private manager can resolve its folder under /internal/courses by
   * course id.
   */
  Course course(String courseId) throws Exception
  {
    Course c = new Course();
    c.setCourseId(courseId);
    c.setTitle(courseId);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  static ByteArrayInputStream in(String s)
  {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Lists every depth below the location, not the location itself, and sorts the paths so
   * assertions do not depend on listing order.
   */
  List<String> tree(String location) throws Exception
  {
    return dm.getDocumentListing(location, DocumentManagerEx.SearchDepth.ALL).stream().map(Resource::getLocation).sorted()
        .collect(Collectors.toList());
  }

  /**
   * Streams the file through the private manager and decodes it as UTF-8, so the expected strings
   * here are the exact bytes written.
   */
  String read(String location) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pm.writeToOutputStream(location, out);
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void privateCourseFiles() throws Exception
  {
    start();
    Course c = course(id);
    Course d = course(id + "-d");
    String root = "/internal/courses/" + id;
    // Files land under /internal/courses/<courseId>, and folder names with spaces and parentheses
    // such as "Week (1)" are kept verbatim in the location.
    assertEquals(root + "/p1.txt", pm.createFile(c, "p1.txt", in("p1"), DuplicateFileHandling.ThrowError, null).getLocation());
    assertEquals(root + "/Week (1)/a/p2.txt",
                 pm.createFile(c, "Week (1)/a", "p2.txt", in("p2"), DuplicateFileHandling.ThrowError, null).getLocation());
    // With ThrowError, a second file of the same name fails instead of being renamed or replaced.
    assertThrows(PersistenceException.class, () -> pm.createFile(c, "p1.txt", in("x"), DuplicateFileHandling.ThrowError, null));
    assertEquals(root + "/Week (1)", pm.loadFolder(c, "Week (1)").getLocation());
    // courseResourceExists takes a path relative to /internal/courses, so it starts with the
    // course id rather than with the full location.
    assertTrue(pm.courseResourceExists(id + "/p1.txt"));
    assertFalse(pm.courseResourceExists(id + "/none.txt"));
    // Copies into the second course; its "cp" folder was never created first, and the read below
    // expects the copy to be there anyway.
    pm.copyFile(d, "cp", "c.txt", pm.loadFile(c, "p1.txt"), DuplicateFileHandling.ThrowError, null);
    assertEquals("p1", read("/internal/courses/" + id + "-d/cp/c.txt"));
    // A move leaves no source behind, which the assertion on the old path checks.
    pm.moveFile(d, "mv", "m.txt", pm.loadFile(c, "Week (1)/a/p2.txt"), DuplicateFileHandling.ThrowError, null);
    assertEquals("p2", read("/internal/courses/" + id + "-d/mv/m.txt"));
    assertFalse(pm.courseResourceExists(id + "/Week (1)/a/p2.txt"));
    pm.removeResource(c, "p1.txt");
    assertFalse(pm.courseResourceExists(id + "/p1.txt"));

    // A course id with regex characters is still replaced by the target course's folder.
    Course p = course(id + "(p)");
    pm.createFile(p, "w", "x.txt", in("x"), DuplicateFileHandling.ThrowError, null);
    // Each map entry pairs a source path with its copy, and every copy must sit under the target
    // course rather than under the source course.
    pm.copyResourcesWithMap(p, d, "").forEach((from, to) -> assertNotEquals(from, to));
    assertNotNull(dm.getDocumentWithAdminContext("/internal/courses/" + id + "-d/w/x.txt"));
  }

  @Test
  void internalAreaFolders() throws Exception
  {
    start();
    String base = "/internal/" + id;
    // Both missing levels are created and the deepest folder is returned.
    assertEquals(base + "/one/two", pm.findOrCreateFolder(base + "/one/two").getLocation());
    pm.createFile(base + "/one/two/i.txt", in("int"), DuplicateFileHandling.ThrowError);
    assertEquals("int", read(base + "/one/two/i.txt"));
    // Copies the folder "one" into base under the new name "Week (3)", so one/two/i.txt reappears
    // as Week (3)/two/i.txt.
    assertEquals(base + "/Week (3)", pm.copyResources(base + "/one", base, "Week (3)", DuplicateFileHandling.ThrowError).getLocation());
    assertEquals("int", read(base + "/Week (3)/two/i.txt"));
    // Moves "Week (3)" into "one" with its name kept. In the sorted tree "Week (3)" comes before
    // "two" because uppercase 'W' sorts before lowercase 't'.
    pm.moveResources(base + "/Week (3)", base + "/one", "Week (3)", DuplicateFileHandling.ThrowError);
    assertEquals(List.of(base + "/one", base + "/one/Week (3)", base + "/one/Week (3)/two", base + "/one/Week (3)/two/i.txt",
                         base + "/one/two", base + "/one/two/i.txt"), tree(base));
    assertEquals(6, pm.getInternalFolderSize(base));
    // Only paths inside the /internal root qualify as internal root folders; a top-level /courses
    // path does not.
    assertTrue(pm.isValidInternalRootFolder("/internal/courses"));
    assertFalse(pm.isValidInternalRootFolder("/courses"));
  }

  @Test
  void featureFoldersOfPlugInsQueueTasksAvatarsBrandingAndSessions() throws Exception
  {
    start();
    // plug-in folder: removeResource takes the same relative name that createFile and loadFile take
    try (Connection con = StandInDatabase.getConnection(); Statement st = con.createStatement())
    {
      // Adds a plug-in row directly so the plug-in manager has a vendor and handle to build its
      // folder from.
      st.executeUpdate("INSERT INTO plugins (vendor_id, handle) VALUES ('" + id + "', 'tool')");
    }
    Id pid;
    // Reads back the generated pk1 and wraps it as a PlugIn Id, the key every plug-in manager call
    // takes.
    try (Connection con = StandInDatabase.getConnection();
         PreparedStatement ps = con.prepareStatement("SELECT pk1 FROM plugins WHERE vendor_id = ?"))
    {
      ps.setString(1, id);
      try (ResultSet rs = ps.executeQuery())
      {
        rs.next();
        pid = Id.generateId(PlugIn.DATA_TYPE, rs.getLong(1));
      }
    }
    PlugInDocumentManager plug = svc.getPlugInDocumentManager();
    String folder = plug.getFolder(pid).getLocation();
    // The folder name joins vendor id and handle with a hyphen, for example "<id>-tool".
    assertEquals("/internal/plugins/" + id + "-tool", folder);
    plug.createFile(pid, "a.txt", in("a"), DuplicateFileHandling.ThrowError);
    plug.createFile(pid, "b.txt", in("b"), DuplicateFileHandling.ThrowError);
    // The file holds the single byte "a", so its size is 1.
    assertEquals(1, plug.loadFile(pid, "a.txt").getFileSize());
    plug.removeResource(pid, "a.txt");
    assertEquals(List.of(folder + "/b.txt"), tree(folder));
    // Purging removes the plug-in folder itself, not only its files.
    plug.purgeFolder(pid);
    assertFalse(dm.resourceExists(folder));

    QueueTaskDocumentManager queue = svc.getQueueTaskDocumentManager();
    QueueTask task = new QueueTask();
    task.setType("feature-folder-task");
    // The task is persisted first so it has an id for its folder.
    QueueTaskDbPersister.Default.getInstance().persist(task);
    String q = queue.createFile(task, "q.txt", in("queue"), DuplicateFileHandling.ThrowError).getLocation();
    assertEquals(q, queue.loadFile(task, "q.txt").getLocation());
    queue.removeDirectory(task);
    assertFalse(dm.resourceExists(q));

    // Runs the same create, load and remove cycle for every avatar type; "png" is 3 bytes.
    for (MyPlacesUtil.AvatarType type : MyPlacesUtil.AvatarType.values())
    {
      svc.getAvatarDocumentManager().createFile(type, user.getId(), "me.png", in("png"));
      assertEquals(3, svc.getAvatarDocumentManager().loadAvatarFile(type, user.getId()).getFileSize());
      svc.getAvatarDocumentManager().removeResource(type, user.getId());
      assertFalse(svc.getAvatarDocumentManager().resourceExists(type, user.getId()));
    }

    BrandingDocumentManager brand = svc.getBrandingDocumentManager();
    File dir = Files.createTempDirectory("branding").toFile();
    File css = new File(dir, "css/main.css");
    css.getParentFile().mkdirs();
    Files.writeString(css.toPath(), "body{}");
    // The source file is given with its base directory, so it is stored as css/main.css under
    // themes/<id>.
    brand.createFile("themes", id, dir, css, null);
    assertTrue(brand.isNonEmptyFolder("themes", id));
    // "theme" is a different folder from "themes", so it does not count as non-empty.
    assertFalse(brand.isNonEmptyFolder("theme", id));
    brand.purgeFolder("themes", id, null);
    assertFalse(brand.folderExists("themes", id));

    // Creates a session for the user and makes it the current context before the session folder
    // calls below.
    BbSession session = ((BbSessionManagerServiceImpl) BbSessionManagerServiceFactory.getInstance()).createSession(user);
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(null, session.getId(), user.getId(), null, null);
    SessionDocumentManager sessions = svc.getSessionDocumentManager();
    String s = sessions.createFile("s.txt", in("sess"), DuplicateFileHandling.ThrowError).getLocation();
    assertEquals(sessions.getFolder().getLocation() + "/s.txt", s);
    // "sess" is 4 bytes.
    assertEquals(4, sessions.loadFile("s.txt").getFileSize());
    sessions.purgeFolder();
    assertFalse(dm.resourceExists(s));
  }

  @Test
  void brandingFileKeepsAFolderNamedLikeIt() throws Exception
  {
    start();
    File dir = Files.createTempDirectory("branding").toFile();
    // The folder and the file share the name print.css; the stored location has to keep both
    // levels rather than fold them into one.
    File css = new File(dir, "print.css/print.css");
    css.getParentFile().mkdirs();
    Files.writeString(css.toPath(), "body{}");
    String location = svc.getBrandingDocumentManager().createFile("themes", id, dir, css, null).getLocation();
    assertTrue(location.endsWith("/" + id + "/print.css/print.css"), location);
  }
}
