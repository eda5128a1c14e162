/*
 * Tests the document manager on a new course home folder per test. It covers duplicate handling
 * when creating files, listings and the request cache, reading content out, temporary references,
 * file versions, copy and move of folders whose names hold parentheses, and staged removal of a
 * large tree. home() must run first in each test, because it sets dm.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;

import com.bridelin.storageServer.api.Parameters;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Files and folders through the DocumentManagerEx the service hands out. */
@Timeout(120)
class DocumentManagerTest
{
  /**
   * Set by home(); null until home() runs.
   */
  DocumentManagerEx dm;

  /** Starts the service, logs in an administrator and gives a fresh course home folder. */
  String home() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    String id = "docs-" + System.nanoTime();
    HostExample.login("u" + id, User.SystemRole.SYSTEM_ADMIN);
    Course c = new Course();
    c.setCourseId(id);
    c.setTitle(id);
    CourseDbPersister.Default.getInstance().persist(c);
    dm = svc.getDocumentManagerEx();
    return dm.findOrCreateCourseHomeDirectory(c).getLocation();
  }

  static InputStream in(String s)
  {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  String read(String location) throws Exception
  {
    // Reads the whole file into memory and decodes it as UTF-8, so it suits only the small test
    // files.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    dm.writeToLocalOutputStream(location, out);
    return out.toString(StandardCharsets.UTF_8);
  }

  List<String> tree(String location, DocumentManagerEx.SearchDepth depth) throws Exception
  {
    // Sorted, so the assertions do not depend on the order the manager returns.
    return dm.getDocumentListing(location, depth).stream().map(Resource::getLocation).sorted().collect(Collectors.toList());
  }

  @Test
  void createFilesAndFoldersWithDuplicateHandling() throws Exception
  {
    String home = home();
    String week = dm.createFolder(home, "Week (1)").getLocation();
    assertEquals(home + "/Week (1)", week);
    ResourceFile a = dm.createFile(week, "a.txt", in("hello"), DuplicateFileHandling.ThrowError);
    // "hello" is five bytes.
    assertEquals(5, a.getFileSize());
    assertThrows(PersistenceException.class, () -> dm.createFile(week, "a.txt", in("x"), DuplicateFileHandling.ThrowError));
    // Rename puts the counter before the extension: a.txt becomes a(1).txt.
    assertEquals(week + "/a(1).txt", dm.createFile(week, "a.txt", in("r"), DuplicateFileHandling.Rename).getLocation());
    dm.createFile(week, "a.txt", in("replaced"), DuplicateFileHandling.Replace);
    assertEquals("replaced", read(week + "/a.txt"));
    // Overwriting keeps the file's permanent id, so the returned address is "/xid-" plus the id a
    // was given when it was created.
    assertEquals("/xid-" + a.getPermanentId(), dm.writeToContentSystem(home + "/Week (1)/a.txt", in("again"), true));
    File local = File.createTempFile("docs", ".txt");
    Files.writeString(local.toPath(), "local");
    // The missing folders x and y are created first. Exactly one address comes back, for e.txt.
    List<String> urls = dm.writeToContentSystemAndCreateParentFolderIfNotExist(local, home + "/x/y", "e.txt", DuplicateFileHandling.ThrowError);
    assertEquals(1, urls.size());
    assertEquals("local", read(urls.get(0)));
  }

  @Test
  void listingsAndRequestCache() throws Exception
  {
    String home = home();
    dm.createFolder(home, "f");
    dm.writeToContentSystem(home + "/top.txt", in("t"), false);
    String id = dm.createFile(home + "/f", "deep.txt", in("d"), DuplicateFileHandling.ThrowError).getPermanentId();
    // TOP gives the folder f and top.txt, but not f/deep.txt.
    assertEquals(List.of(home + "/f", home + "/top.txt"), tree(home, DocumentManagerEx.SearchDepth.TOP));
    // Children include the files, also those in sub-folders (not the folders alone).
    assertEquals(List.of(home + "/f", home + "/f/deep.txt", home + "/top.txt"), tree(home, DocumentManagerEx.SearchDepth.INCLUDE_CHILDREN));
    // getDocument gives null for a missing path, while loadResource throws.
    assertNull(dm.getDocument(home + "/nope.txt"));
    assertThrows(KeyNotFoundException.class, () -> dm.loadResource(home + "/nope.txt"));

    dm.enableRequestCache();
    Resource byPath = dm.getDocument(home + "/f/deep.txt");
    assertEquals(home + "/f", byPath.getParentPath());
    assertEquals("/bbcswebdav/xid-" + id, byPath.getPermanentURL());
    // A path holding "/xid-" is served from the cache entry that the path lookup made.
    assertSame(byPath, dm.getDocument("/bbcswebdav/xid-" + id));
  }

  @Test
  void readContentOut() throws Exception
  {
    String home = home();
    dm.writeToContentSystem(home + "/b.txt", in("bee"), false);
    assertEquals("bee", read(home + "/b.txt"));
    // Writes a local copy under the given name; its text is then read back from disk.
    File f = dm.writeToLocalTempDir(home + "/b.txt", "bb.txt");
    assertEquals("bee", Files.readString(f.toPath()));
    // Reading a missing file throws, though the test does not pin down which exception.
    assertThrows(Exception.class, () -> read(home + "/missing.txt"));
  }

  @Test
  void temporaryReferencesReplaceExistingFiles() throws Exception
  {
    String home = home();
    dm.writeToContentSystem(home + "/a.txt", in("new"), false);
    dm.writeToContentSystem(home + "/b.txt", in("old"), false);
    dm.writeToContentSystem(home + "/c.txt", in("old"), false);
    File ref = File.createTempFile("ref", ".txt");
    // ref receives a temporary reference to a.txt, so the two writes below both take a.txt's
    // content "new".
    dm.writeTemporaryReferenceToLocalFileSystem(home + "/a.txt", ref);
    try (InputStream is = new FileInputStream(ref))
    {
      // With Replace, the existing b.txt is overwritten instead of renamed.
      dm.createFileFromTemporaryReference(home, "b.txt", is, DuplicateFileHandling.Replace);
    }
    assertEquals("new", read(home + "/b.txt"));
    // Passing the same reference file as a local file also yields a.txt's content in c.txt.
    dm.writeToContentSystem(ref, home, "c.txt", true, true);
    assertEquals("new", read(home + "/c.txt"));
  }

  @Test
  void fileVersionsKeepTheirOwnSizes() throws Exception
  {
    String home = home();
    String b = home + "/v.txt";
    dm.writeToContentSystem(b, in("one"), false);
    // Versioning is enabled before the overwrites, so each overwrite adds a version and the first
    // text stays as version 1.
    dm.enableFileVersions(b, true);
    dm.writeToContentSystem(b, in("two-2"), true);
    dm.writeToContentSystem(b, in("three-3"), true);
    List<String> versions = new ArrayList<>();
    for (ResourceFile f : dm.loadAllFileVersions(b))
    {
      // The sizes come from "one", "two-2" and "three-3": 3, 5 and 7 bytes.
      versions.add(f.getVersion() + ":" + f.getFileSize());
    }
    // Older versions report their own size, not a failed load (-1).
    assertEquals(List.of("1:3", "2:5", "3:7"), versions);
    assertEquals(3, dm.loadFile(b, 1).getFileSize());
    // Removing version 1 leaves versions 2 and 3.
    dm.removeFile(b, 1);
    assertEquals(2, dm.loadAllFileVersions(b).size());
    // Asking for a version that does not exist throws.
    assertThrows(PersistenceException.class, () -> dm.loadFile(b, 99));
  }

  @Test
  void copyAndMoveFoldersWithRegexCharacters() throws Exception
  {
    String home = home();
    // The parentheses in "Week (1)" are regular expression characters, and the path must still be
    // handled literally.
    dm.createFolder(home, "Week (1)");
    dm.createFile(home + "/Week (1)", "a.txt", in("a"), DuplicateFileHandling.ThrowError);
    dm.createFolder(home, "x");
    dm.copy(home + "/Week (1)", home + "/x", DuplicateFileHandling.ThrowError);
    assertEquals("a", read(home + "/x/Week (1)/a.txt"));
    // Copying a missing source throws instead of creating an empty folder.
    assertThrows(KeyNotFoundException.class, () -> dm.copy(home + "/nope", home + "/x", DuplicateFileHandling.ThrowError));

    // Moving a folder onto one of the same name merges the two and keeps every file.
    dm.createFolder(home, "Week (2)");
    dm.createFile(home + "/Week (2)", "z.txt", in("z"), DuplicateFileHandling.ThrowError);
    dm.createFolder(home + "/x", "Week (2)");
    dm.createFile(home + "/x/Week (2)", "q.txt", in("q"), DuplicateFileHandling.ThrowError);
    dm.move(home + "/Week (2)", home + "/x", DuplicateFileHandling.Replace);
    assertFalse(dm.resourceExists(home + "/Week (2)"));
    assertEquals("z", read(home + "/x/Week (2)/z.txt"));
    assertEquals("q", read(home + "/x/Week (2)/q.txt"));
  }

  @Test
  void removeLargeTreeByXidInStages() throws Exception
  {
    String home = home();
    dm.writeToContentSystem(home + "/gone.txt", in("g"), false);
    dm.remove(home + "/gone.txt");
    assertFalse(dm.resourceExists(home + "/gone.txt"));
    // Removing a path a second time throws, because it is already gone.
    assertThrows(KeyNotFoundException.class, () -> dm.remove(home + "/gone.txt"));

    String big = dm.createFolder(home, "big").getLocation();
    dm.createFolder(big, "sub");
    // This makes 12 files in big and 12 in sub, so 25 entries with the sub folder, which is well
    // over the limit of 5 set below.
    for (int i = 0; i < 12; i++)
    {
      dm.writeToContentSystem(big + "/f" + i + ".txt", in("x"), false);
      dm.writeToContentSystem(big + "/sub/g" + i + ".txt", in("y"), false);
    }
    com.bridelin.storageServer.admin.api.Parameter limit = Parameters.getGlobalParameter(Parameters.TRANSACTION_CHANGED_ENTRY_LIMIT);
    String before = limit.getValue();
    // The limit is global, so it is restored in finally to keep other tests unaffected.
    limit.setParameterValue("5", null);
    try
    {
      // Over the transaction limit the tree goes to the bulk deleter, which must get the folder's path.
      dm.removeResource("/xid-" + dm.loadFolder(big).getPermanentId(), null, true);
    }
    finally
    {
      limit.setParameterValue(before, null);
    }
    // The bulk deleter removed the whole tree, big included.
    assertFalse(dm.resourceExists(big));
  }
}
