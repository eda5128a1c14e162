/*
 * Exercises the course-file archive path. It exports a course's file-store folders into a package
 * directory, then restores that directory into another course, remapping ids and rewriting links.
 * It also unpacks an uploaded zip beside itself, copies private per-item course files to and from
 * disk, and turns a package of file references into one that holds the bytes. Each test builds a
 * CourseFilesFixture under its own tag for the source course, its home folder and stored files,
 * writes exports under the JUnit temp folder, and compares them through names. The id maps handed
 * to archiver and restorer are filled as a side effect and read afterwards.
 */
package blackboard.cms.cxutil;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.cms.cxutil.CSFileArchiver;
import blackboard.cms.cxutil.CSFileCopyHandlerImpl;
import blackboard.cms.cxutil.CSFileRestorer;
import blackboard.cms.reference.ArchiveReferenceConverter;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.registry.Registry;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Export into a package, restore from it, package files, private files on disk, permanent archives. */
@Timeout(60)
class ArchiveAndRestoreTest
{
  /**
   * JUnit injects a new temporary directory for each test, so export paths do not meet between
   * tests.
   */
  @TempDir
  Path tmp;

  /**
   * Lists every regular file under dir as a sorted path relative to it, so exports compare as
   * lists whatever the walk order; the try-with-resources closes the walk stream, which holds
   * directory handles.
   */
  private static List<String> names(Path dir) throws IOException
  {
    try (java.util.stream.Stream<Path> s = Files.walk(dir))
    {
      return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
    }
  }

  @Test
  void exportsReferencedOrAllFilesWithMetadataAndIds() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("ar");
    CSFileArchiver archiver = CSFileArchiver.getInstance(f.src.getCourseId());
    Map<String, String> ids = new LinkedHashMap<String, String>();
    // Exporting only what the item body links to writes the linked file plus an XML sidecar for it
    // and for each folder on its path. Each name is __xid- plus the permanent id. Exported ids are
    // recorded in the map, but the link to id 99999_1, which does not exist, is not.
    archiver.parseVTBText(f.two.getBody().getText(), tmp + "/ref", ids, f.home, null, false);
    String docs = "__xid-" + f.dm.loadFolder(f.home + "/docs").getPermanentId();
    String deep = docs + "/__xid-" + f.dm.loadFolder(f.home + "/docs/deep").getPermanentId();
    assertEquals(List.of(docs + ".xml", deep + ".xml", deep + "/__xid-" + f.b.getPermanentId() + ".html", deep + "/__xid-" + f.b.getPermanentId() + ".html.xml"),
                 names(tmp.resolve("ref")), "only the linked file, with its folders' sidecars");
    assertTrue(ids.containsKey(f.b.getPermanentId()) && !ids.containsKey("99999_1"));

    Map<String, String> all = new HashMap<String, String>();
    // A full export with one id in the exclusion set gives 7 files: 3 folder sidecars plus 2 files
    // with one sidecar each, and the excluded file is neither written nor mapped.
    archiver.exportCSFilesAndFolders(f.home, tmp + "/csfiles/home_dir", all, Set.of(f.c.getPermanentId()), false, true);
    assertEquals(7, names(tmp.resolve("csfiles")).size(), "3 folder sidecars, 2 files and their sidecars; the excluded file left out");
    assertFalse(all.containsKey(f.c.getPermanentId()));
    assertEquals("<p>b</p>", Files.readString(tmp.resolve("csfiles/home_dir/" + deep + "/__xid-" + f.b.getPermanentId() + ".html")));

    // In common-cartridge mode the same export keeps plain folder and file names and writes no
    // sidecars.
    CSFileArchiver cc = CSFileArchiver.getInstance(f.src.getCourseId());
    cc.setCommonCartridge(true);
    cc.exportCSFilesAndFolders(f.home, tmp + "/cc", new HashMap<String, String>(), null, false, false);
    assertEquals(List.of("docs/a.txt", "docs/deep/b.html", "img/c.png"), names(tmp.resolve("cc")), "plain names, no sidecars");
  }

  @Test
  void restoresThePackageAndRewritesLinks() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("rs");
    String csfiles = tmp + "/csfiles";
    CSFileArchiver.getInstance(f.src.getCourseId()).exportCSFilesAndFolders(f.home, csfiles + "/home_dir", new HashMap<String, String>(), null, false, false);
    Course tgt = f.course("tgt");
    Map<String, String> idMap = new HashMap<String, String>();
    // For a target course whose home holds nothing yet, the import folder is the course home under
    // /courses itself.
    String dir = new CSFileCopyHandlerImpl().getCSDir("/courses", tgt, CSFileCopyHandler.Operation.Import, idMap, true);
    assertEquals("/courses/" + tgt.getCourseId(), dir);
    CSFileRestorer restorer = CSFileRestorer.getInstance(tgt.getCourseId(), false, CSFileCopyHandler.Operation.Import);
    // Restoring recreates the tree under that folder and fills idMap from old permanent ids to new
    // ones, which is how the new id of the linked file is found below.
    restorer.restoreFilesAndFolders(csfiles, csfiles + "/home_dir", dir, idMap, false);
    assertEquals(Set.of("/docs", "/docs/a.txt", "/docs/deep", "/docs/deep/b.html", "/img", "/img/c.png"), f.tree(dir));
    String newB = idMap.get(f.b.getPermanentId());
    assertEquals(dir + "/docs/deep/b.html", f.dm.loadFile("/xid-" + newB).getLocation());

    Content item = CourseFilesFixture.item(tgt, "two", "");
    CSResultSet rs = new CSResultSet(tgt.getId(), item.getId(), "two", "content");
    // Body rewriting swaps a link to an exported id for its new id and leaves the link to an id
    // never exported unchanged.
    assertEquals("<a href=\"/bbcswebdav/xid-" + newB + "\">b</a> <a href=\"/bbcswebdav/xid-99999_1\">gone</a>",
                 restorer.parseVTBEText(f.two.getBody().getText(), csfiles, null, dir, null, null, idMap, tgt, rs));
    // An artifact token is rewritten the same way; only the longer overload, given the content
    // item, appends a /pid- part after the new id.
    String token = "@X@artifact_" + f.b.getPermanentId() + "@X@";
    assertEquals("@X@artifact_" + newB + "@X@", restorer.parseVTBEText(token, csfiles, null, dir, null, null, idMap, tgt, rs), "no item, no parent token");
    assertTrue(restorer.parseVTBEText(token, csfiles, null, dir, null, null, null, idMap, null, tgt, item, rs).startsWith("@X@artifact_" + newB + "/pid-"));

    Map<String, String> again = new HashMap<String, String>();
    // Asking again for the import folder of a course whose home now holds files gives a new
    // subfolder named from the course id and _ImportedContent_ instead of the home.
    String second = CSFileRestorer.getInstance(tgt.getCourseId()).getCSDir("/courses", tgt, CSFileCopyHandler.Operation.Import, again, true);
    assertTrue(second.startsWith(dir + "/" + tgt.getCourseId() + "_ImportedContent_"), "a home that holds files gets a fresh import folder: " + second);
  }

  @Test
  void unpacksAnUploadedPackageBesideIt() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("pk");
    // Builds an in-memory two-entry zip whose index page links to an image in a subfolder.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip))
    {
      for (String[] e : new String[][] { { "index.html", "<a href='sub/x.png'>x</a>" }, { "sub/x.png", "PNG" } })
      {
        z.putNextEntry(new ZipEntry(e[0]));
        z.write(e[1].getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
      }
    }
    // The zip is stored and committed before conversion, so the restorer can load it by its
    // permanent id.
    ResourceFile pkg = f.dm.createFile(f.home + "/docs", "site.zip", new ByteArrayInputStream(zip.toByteArray()), IDocumentManager.DuplicateFileHandling.ThrowError);
    f.svc.commitTransaction();
    // An entry point missing from the zip makes conversion return false. With a present entry
    // point the content file is repointed at the page, unpacked into a folder named after the zip
    // beside it, and entry_point is cleared from its registry. The zip itself stays.
    assertFalse(CSFileRestorer.convertCSPackageFile(f.src, f.one.getId(), packageFile(pkg, "missing.html"), null), "entry point not in the package");
    ContentFile cf = packageFile(pkg, "index.html");
    assertTrue(CSFileRestorer.convertCSPackageFile(f.src, f.one.getId(), cf, null));
    assertEquals(f.home + "/docs/site/index.html", f.dm.loadFile(cf.getName()).getLocation());
    assertNull(cf.getRegistry().getValue("entry_point"));
    assertTrue(f.tree(f.home).containsAll(Set.of("/docs/site.zip", "/docs/site/sub/x.png")));
  }

  /**
   * Builds an unsaved content file that refers to the stored zip through /xid- and its permanent
   * id, marked as a package with the entry point in its registry.
   */
  private static ContentFile packageFile(ResourceFile pkg, String entryPoint)
  {
    ContentFile cf = new ContentFile();
    cf.setStorageType(AbstractContentFile.StorageType.CS);
    cf.setName("/xid-" + pkg.getPermanentId());
    cf.setLinkName("site.zip");
    cf.setAction(ContentFile.Action.PACKAGE);
    Registry registry = new Registry();
    registry.setValue("entry_point", entryPoint);
    cf.setRegistry(registry);
    return cf;
  }

  @Test
  void privateCourseFilesGoToDiskAndBack() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("pv");
    PrivateDocumentManager pdm = f.svc.getPrivateDocumentManager();
    // Two private files go under item1, one of them in its sub folder, and one goes under item2.
    pdm.createFile(f.src, "item1", "x.txt", new ByteArrayInputStream("X".getBytes()), IDocumentManager.DuplicateFileHandling.Replace, f.one.getId());
    pdm.createFile(f.src, "item1/sub", "y.txt", new ByteArrayInputStream("Y".getBytes()), IDocumentManager.DuplicateFileHandling.Replace, f.one.getId());
    pdm.createFile(f.src, "item2", "z.txt", new ByteArrayInputStream("Z".getBytes()), IDocumentManager.DuplicateFileHandling.Replace, f.two.getId());
    Course tgt = f.course("tgt");
    // Copying item1 to another course returns three entries and keeps the sub folder path under
    // /internal/courses.
    assertEquals(3, pdm.copyResourcesWithMap(f.src, tgt, "item1").size());
    assertTrue(pdm.resourceExists("/internal/courses/" + tgt.getCourseId() + "/item1/sub/y.txt"));

    // Copying to disk writes the real bytes, while the references variant writes something other
    // than them. Copying back from disk recreates the subfolder for a new course, and purging
    // removes the source course's whole private folder.
    pdm.copyToLocalResources(f.src, "item1", tmp.toFile(), false);
    File refs = pdm.copyReferencesToLocalResources(f.src, "item2", tmp.resolve("refs").toFile());
    assertEquals("X", Files.readString(tmp.resolve("item1/x.txt")));
    assertNotEquals("Z", Files.readString(refs.toPath().resolve("item2/z.txt")), "a reference, not the bytes");
    Course back = f.course("back");
    pdm.copyToPrivateResources(back, tmp.toFile(), tmp.resolve("item1").toFile());
    assertTrue(pdm.resourceExists("/internal/courses/" + back.getCourseId() + "/item1/sub/y.txt"));
    pdm.purgeCourseResources(f.src, tmp.resolve("purged").toFile());
    assertFalse(pdm.resourceExists("/internal/courses/" + f.src.getCourseId()));
  }

  @Test
  void replacesStoredReferencesWithTheirBytes() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("pm");
    Path pkg = tmp.resolve("pkg");
    // Exports with the references flag on, so each file entry holds a reference instead of its
    // content, as the check below confirms.
    CSFileArchiver.getInstance(f.src.getCourseId()).exportCSFilesAndFolders(f.home, pkg + "/csfiles/home_dir", new HashMap<String, String>(), null, true, false);
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip))
    {
      // The package info entry marks the package as reference-based; conversion must turn the flag
      // to false.
      z.putNextEntry(new ZipEntry(".bb-package-info"));
      z.write("cx.config.file.references=true\n".getBytes(StandardCharsets.UTF_8));
      for (String name : names(pkg))
      {
        z.putNextEntry(new ZipEntry(name));
        z.write(Files.readAllBytes(pkg.resolve(name)));
      }
    }
    PrivateDocumentManager pdm = f.svc.getPrivateDocumentManager();
    pdm.findOrCreateFolder("/internal/autoArchive");
    // A 3-byte file that is no zip is stored beside the real archive for the failure case, and
    // both are committed before conversion reads them.
    String location = pdm.createFile("/internal/autoArchive/" + f.tag + ".zip", new ByteArrayInputStream(zip.toByteArray()), IDocumentManager.DuplicateFileHandling.Replace).getLocation();
    String bad = pdm.createFile("/internal/autoArchive/" + f.tag + "bad.zip", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), IDocumentManager.DuplicateFileHandling.Replace).getLocation();
    f.svc.commitTransaction();
    String a = "csfiles/home_dir/__xid-" + f.dm.loadFolder(f.home + "/docs").getPermanentId() + "/__xid-" + f.a.getPermanentId() + ".txt";
    assertNotEquals("AAA", Files.readString(pkg.resolve(a)), "the package holds a reference");

    // Overriding close to record the call lets the test check that conversion writes into the
    // caller's stream without closing it.
    boolean[] closed = { false };
    ByteArrayOutputStream out = new ByteArrayOutputStream()
    {
      @Override
      public void close()
      {
        closed[0] = true;
      }
    };
    // Conversion replaces each reference with the file's bytes, so the entry reads AAA, and
    // rewrites the package info flag; the overload that returns a stream must yield the same
    // bytes.
    ArchiveReferenceConverter.makeArchivePermanent(location, out);
    assertFalse(closed[0], "the caller's stream stays open");
    Map<String, String> entries = unzip(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("AAA", entries.get(a));
    assertTrue(entries.get(".bb-package-info").contains("cx.config.file.references=false"));
    try (InputStream in = ArchiveReferenceConverter.makeArchivePermanent(location))
    {
      assertEquals(entries.get(a), unzip(new ByteArrayInputStream(in.readAllBytes())).get(a));
    }
    // Input that is not a zip fails with a message mentioning no files.
    Exception e = assertThrows(Exception.class, () -> ArchiveReferenceConverter.makeArchivePermanent(bad, new ByteArrayOutputStream()));
    assertTrue(e.getMessage().contains("no files"), e.getMessage());

    // a reference whose snapshot file is gone fails the conversion
    String reference = "{\"snapshotPath\":\"" + tmp.resolve("gone.txt").toString().replace("\\", "/") + "\",\"size\":3}";
    // The single entry holds the Base64 of a JSON reference to a path that does not exist, and the
    // failure message must name that entry.
    ByteArrayOutputStream snap = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(snap))
    {
      z.putNextEntry(new ZipEntry("csfiles/gone.txt"));
      z.write(java.util.Base64.getEncoder().encode(reference.getBytes(StandardCharsets.UTF_8)));
    }
    String gone = pdm.createFile("/internal/autoArchive/" + f.tag + "snap.zip", new ByteArrayInputStream(snap.toByteArray()), IDocumentManager.DuplicateFileHandling.Replace).getLocation();
    f.svc.commitTransaction();
    e = assertThrows(Exception.class, () -> ArchiveReferenceConverter.makeArchivePermanent(gone, new ByteArrayOutputStream()));
    assertTrue(e.getMessage().contains("csfiles/gone.txt"), e.getMessage());

    // the log of calls keeps the latest ones only, however often a conversion is asked for
    String missing = "/internal/autoArchive/" + f.tag + "missing.zip";
    // before and oneCall measure how much one failed conversion adds to the call log. After 1000
    // failures the log must stay shorter than 1000 times that growth, so older entries have to be
    // dropped.
    int before = ArchiveReferenceConverter.getCalls().length(), oneCall = 0;
    for (int i = 0; i < 1000; i++)
    {
      assertThrows(Exception.class, () -> ArchiveReferenceConverter.makeArchivePermanent(missing, new ByteArrayOutputStream()));
      oneCall = i == 0 ? ArchiveReferenceConverter.getCalls().length() - before : oneCall;
    }
    assertTrue(ArchiveReferenceConverter.getCalls().length() < 1000 * oneCall, "the log of calls grows without bound");
  }

  /**
   * Reads every entry of a zip into a map of name to UTF-8 text, kept sorted by name by the
   * TreeMap.
   */
  private static Map<String, String> unzip(InputStream in) throws IOException
  {
    Map<String, String> result = new TreeMap<String, String>();
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
    {
      result.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
    }
    return result;
  }
}
