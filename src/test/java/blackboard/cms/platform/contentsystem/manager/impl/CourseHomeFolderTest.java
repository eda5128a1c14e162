/*
 * Tests course home folders under /courses/<course id>: creating them, disk quotas, removal by
 * course key and by batch uid, access through the course-scoped document manager methods, and the
 * CSContext file API. Each test calls course() first, which starts the service and fills the svc
 * and dm fields.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.filesystem.CSContext;
import blackboard.cms.filesystem.CSDirectory;
import blackboard.cms.filesystem.CSEntry;
import blackboard.cms.filesystem.CSFile;
import blackboard.cms.filesystem.CSFileSystemException;
import blackboard.cms.platform.contentsystem.data.RemoveCourseContentTask;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.filesystem.DiskQuotaException;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Course home folders and quotas, removing deleted courses' files, course-scoped access, CSContext. */
@Timeout(120)
class CourseHomeFolderTest
{
  /**
   * Set by course(), so it is null until the first call to course().
   */
  ContentSystemServiceEx svc;
  DocumentManagerEx dm;

  /**
   * Each call persists a new course whose id and title are "course-" plus nanoTime. It also
   * restarts the service lookup and replaces svc and dm.
   */
  Course course() throws Exception
  {
    svc = HostExample.start();
    dm = svc.getDocumentManagerEx();
    String id = "course-" + System.nanoTime();
    Course c = new Course();
    c.setCourseId(id);
    c.setTitle(id);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  /**
   * UTF-8 bytes, so in("a") holds exactly one byte.
   */
  static ByteArrayInputStream in(String s)
  {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void courseHomeAndQuota() throws Exception
  {
    Course c = course();
    HostExample.login("u" + c.getCourseId(), User.SystemRole.SYSTEM_ADMIN);
    SecurityManagerEx sm = svc.getSecurityManagerEx();
    // The home folder is /courses/ followed by the course id, not the primary key. A second call
    // finds the same folder instead of making a new one.
    String home = dm.findOrCreateCourseHomeDirectory(c).getLocation();
    assertEquals("/courses/" + c.getCourseId(), home);
    assertEquals(home, dm.findOrCreateCourseHomeDirectory(c).getLocation());
    assertTrue(sm.assertCourseCSHomeExists(c.getCourseId()));
    assertFalse(sm.assertCourseCSHomeExists(c.getCourseId() + "-none"));
    // A new home folder starts empty.
    assertTrue(dm.isCourseHomeDirEmpty(c.getCourseId(), true));
    // The quota is in bytes: a 2000-byte write exceeds 1000 and throws, while a 500-byte write
    // fits.
    sm.setDirectoryQuota(c, 1000);
    assertEquals(1000, sm.getDirectoryQuota(c));
    assertThrows(DiskQuotaException.class, () -> dm.writeToContentSystem(home + "/big.bin", new ByteArrayInputStream(new byte[2000]), false));
    dm.writeToContentSystem(home + "/small.bin", new ByteArrayInputStream(new byte[500]), false);
    // Only small.bin counts as a child, so the rejected big.bin left nothing behind.
    assertEquals(1, dm.getCourseHomeDirImmediateChildNum(c.getCourseId(), true));
  }

  @Test
  void removeDeletedCoursesFiles() throws Exception
  {
    Course gone = course();
    Course kept = course();
    HostExample.login("u" + gone.getCourseId(), User.SystemRole.SYSTEM_ADMIN);
    dm.writeToContentSystem(dm.findOrCreateCourseHomeDirectory(gone).getLocation() + "/a.txt", in("a"), false);
    String keptHome = dm.findOrCreateCourseHomeDirectory(kept).getLocation();
    // An unknown course key is skipped, the others are still handled.
    new RemoveCourseContentTask().executeRemove(new String[] { "_999999_1", gone.getId().toExternalString() });
    assertFalse(dm.resourceExists("/courses/" + gone.getCourseId()));
    assertTrue(dm.resourceExists(keptHome));
    // The batch uid is padded with spaces; removal still finds the course.
    dm.removeCourseContent(" " + kept.getBatchUid() + " ");
    assertFalse(dm.resourceExists(keptHome));
  }

  @Test
  void courseScopedAccess() throws Exception
  {
    Course c = course();
    Course other = course();
    HostExample.login("u" + c.getCourseId(), User.SystemRole.SYSTEM_ADMIN);
    String home = dm.findOrCreateCourseHomeDirectory(c).getLocation();
    dm.findOrCreateCourseHomeDirectory(other);
    dm.writeToContentSystem(home + "/r1.txt", in("r1"), false);
    dm.createFolder(home, "sub");
    assertEquals(home + "/r1.txt", dm.loadCourseResource(c, home + "/r1.txt").getLocation());
    // Naming another course for a file inside c's home folder is refused as not found.
    assertThrows(KeyNotFoundException.class, () -> dm.loadCourseResource(other, home + "/r1.txt"));
    File local = File.createTempFile("course", ".txt");
    Files.writeString(local.toPath(), "rest");
    // The returned address is the permanent "/xid-" form, not a path.
    String url = dm.writeCourseResourceToContentSystem(c, home + "/sub", new BbFile(local), false);
    assertTrue(url.startsWith("/xid-"), url);
    List<String> listing = dm.loadCourseResourceListing(c, home, DocumentManagerEx.SearchDepth.TOP).stream()
        .map(Resource::getLocation).sorted().collect(Collectors.toList());
    // TOP lists direct children only, so the file written into sub does not appear.
    assertEquals(List.of(home + "/r1.txt", home + "/sub"), listing);
    // Writing through another course into c's folder is refused.
    assertThrows(KeyNotFoundException.class, () -> dm.writeCourseResourceToContentSystem(other, home + "/sub", new BbFile(local), false));
  }

  @Test
  void publicFileSystemApi() throws Exception
  {
    Course c = course();
    HostExample.login("u" + c.getCourseId(), User.SystemRole.SYSTEM_ADMIN);
    CSContext cx = CSContext.getContext();
    // The course folder does not exist yet: only the super user mode may create it.
    assertThrows(CSFileSystemException.class, () -> cx.getCourseDirectory(c));
    // Super user mode is on only while the folder is created, and is switched off straight after.
    cx.isSuperUser(true);
    assertTrue(cx.isSuperUser());
    CSDirectory home = cx.getCourseDirectory(c);
    cx.isSuperUser(false);
    assertEquals("/courses/" + c.getCourseId(), home.getFullPath());
    CSDirectory dir = cx.createDirectory(home.getFullPath(), "plug");
    CSFile f = cx.createFile(dir.getFullPath(), "f.txt", in("csfile"));
    cx.createFile(dir.getFullPath(), "g.txt", in("g"));
    // Commits before a fresh context reads the file back.
    cx.commit();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((CSFile) CSContext.getContext().findEntry(f.getFullPath())).getFileContent(out);
    assertEquals("csfile", out.toString(StandardCharsets.UTF_8));
    assertEquals(List.of(dir.getFullPath() + "/f.txt", dir.getFullPath() + "/g.txt"),
                 dir.getDirectoryContents().stream().map(CSEntry::getFullPath).sorted().collect(Collectors.toList()));
    // A missing entry gives null instead of throwing.
    assertNull(cx.findEntry(home.getFullPath() + "/nope"));
  }
}
