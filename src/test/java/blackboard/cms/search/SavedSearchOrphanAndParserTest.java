/*
 * Exercises the content system's search-side pieces against a host started once for the class.
 * Saved searches are saved, escaped, looked up and deleted through SavedSearchManager. Files
 * created through the document manager are read back as admin search rows, DASL query hits or
 * parser output. The flagged helper runs a defined-property DASL query and keeps only names these
 * tests make, so the orphan tests can compare exact lists. The parse helper turns failures raised
 * inside the context executor back into IOException so a test can assert on them. Each test logs
 * in its own user before touching content.
 */
package blackboard.cms.search;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.fulltext.MicrosoftDocParserFactory;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchContainsCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDefinedCriterion;
import blackboard.cms.search.AdministratorSearchView;
import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.cms.search.SavedSearch;
import blackboard.cms.search.SavedSearchManager;
import blackboard.cms.util.BridelinParseConfiguration;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.plugin.B2HostedContentParserFactory;

import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryBase;
import com.bridelin.storageServer.api.search.content.parsers.ContentParserFactoryManager;
import com.bridelin.storageServer.search.content.index.SearchIndexDBImpl;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Saved searches, orphaned-folder flags and the storage server's content parser factories. */
@Timeout(120)
class SavedSearchOrphanAndParserTest
{
  /**
   * Service handle from HostExample.start(), set once before any test and used by the tests that
   * create files, metadata flags or avatars.
   */
  static ContentSystemServiceEx svc;

  @BeforeAll
  static void setUp() throws Exception
  {
    svc = HostExample.start();
  }

  /**
   * Builds an unsaved search for the user with one search property, filename=report, which the
   * save test reads back to show that properties survive storage.
   */
  static SavedSearch saved(User user, String title, String type)
  {
    SavedSearch s = new SavedSearch();
    s.setUserId(user.getId());
    s.setTitle(title);
    s.setSearchType(type);
    Properties p = new Properties();
    p.setProperty("filename", "report");
    s.setSearchProperties(p);
    return s;
  }

  @Test
  void savedSearchesStoredEscapedAndDeleted() throws Exception
  {
    User user = HostExample.login("indexing-saver", User.SystemRole.NONE);
    // The title holds markup so the test can show it comes back HTML-escaped, with <script> loaded
    // as &lt;script&gt;.
    SavedSearch a = saved(user, "indexing <script>x</script>", "indexing-type");
    SavedSearchManager.save(a);
    SavedSearchManager.save(saved(user, "indexing two", "indexing-type"));
    SavedSearch loaded = SavedSearchManager.loadById(a.getId());
    assertEquals("indexing &lt;script&gt;x&lt;/script&gt;", loaded.getTitle());
    assertEquals("report", loaded.getSearchProperties().getProperty("filename"));
    // Both searches share indexing-type, so the type lookup must return exactly two; any other
    // search of this type would change the count.
    assertEquals(2, SavedSearchManager.loadBySearchType("indexing-type").size());
    // After the first search is deleted by id, only the second remains for the user.
    SavedSearchManager.deleteById(a.getId());
    assertEquals(Arrays.asList("indexing two"), SavedSearchManager.loadByUserId(user.getId()).stream()
                                                .map(SavedSearch::getTitle).collect(Collectors.toList()));
    // Deleting by user id clears everything the user still has.
    SavedSearchManager.deleteByUserId(user.getId());
    assertTrue(SavedSearchManager.loadByUserId(user.getId()).isEmpty());
  }

  @Test
  void administratorSearchRow() throws Exception
  {
    HostExample.login("indexing-row-admin", User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx docs = svc.getDocumentManagerEx();
    docs.createFolder("/institution", "indexing-rows");
    // 2500 zero bytes: 2500/1024 is about 2.44, yet the row shows 2.45 KB, the same text
    // BridelinUtil.getPrintableNumberBytes gives in SettingsTest.
    docs.createFile("/institution/indexing-rows", "big.bin", new ByteArrayInputStream(new byte[2500]), DuplicateFileHandling.ThrowError);
    // The row wraps the storage-server entry found under the virtual server, and that lookup needs
    // an execution context.
    AdministratorSearchView row = BridelinContextExecutor.execute(ctx -> new AdministratorSearchView(
        FileSystem.findEntry(BridelinData.getVirtualServer(), "/institution/indexing-rows/big.bin", false, ctx)));
    assertEquals("big.bin", row.getName());
    assertTrue(row.getIsFile());
    assertEquals("2.45 KB", row.getPrintableBytes());
    // The owner is the user who was logged in when the file was created.
    assertEquals("indexing-row-admin", row.getOwner());
  }

  /**
   * Returns the names of entries under from on which property is defined. Names containing neither
   * indexing nor /user are dropped, so entries left by unrelated tests do not change the lists the
   * tests compare.
   */
  static List<String> flagged(String from, String property) throws Exception
  {
    DaslQuery q = new DaslQuery(from);
    q.addCriterion(new SearchDefinedCriterion(property));
    List<FileSystemEntry> hits = BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx), true);
    return hits.stream().map(FileSystemEntry::getName).filter(n -> n.contains("indexing") || n.contains("/user")).collect(Collectors.toList());
  }

  @Test
  void orphanedFoldersFlaggedUntilFilled() throws Exception
  {
    HostExample.login("indexing-orphan-admin", User.SystemRole.SYSTEM_ADMIN);
    BridelinContextExecutor.execute(ctx -> {
      // The folders are made directly on the storage server, with no course or organisation behind
      // them; gone2 also gets a sub folder so it is not empty.
      FileSystem.createDirectory(new CreateDirectoryData(BridelinData.getVirtualServer(), "/courses", "indexing-gone1", null), ctx);
      FileSystem.createDirectory(new CreateDirectoryData(BridelinData.getVirtualServer(), "/orgs", "indexing-gone2", null), ctx);
      FileSystem.createDirectory(new CreateDirectoryData(BridelinData.getVirtualServer(), "/orgs/indexing-gone2", "sub", null), ctx);
      return null;
    }, true);
    MetadataManager meta = svc.getMetadataManager();
    meta.setOrphanedCourseByLocationProperty("indexing-gone1");
    meta.setOrphanedOrgByLocationProperty("indexing-gone2");
    // A name with no folder raises nothing and flags nothing, as the single-item list in the next
    // assertion shows.
    meta.setOrphanedCourseByLocationProperty("indexing-no-such-folder");
    assertEquals(Arrays.asList("/courses/indexing-gone1"), flagged("/courses", "orphanedbylocation"));
    assertEquals(Arrays.asList("/orgs/indexing-gone2"), flagged("/orgs", "orphanedbylocation"));
    // an empty folder keeps the flag, one with content loses it
    PopulateOrphanedContentManager.removeOrphanedByLocationProperty("/courses/indexing-gone1");
    PopulateOrphanedContentManager.removeOrphanedByLocationProperty("/orgs/indexing-gone2");
    assertEquals(Arrays.asList("/courses/indexing-gone1"), flagged("/courses", "orphanedbylocation"));
    assertTrue(flagged("/orgs", "orphanedbylocation").isEmpty());
  }

  @Test
  void avatarFoldersOfDeletedUserFlagged() throws Exception
  {
    User gone = HostExample.login("indexing-orphan-user", User.SystemRole.NONE);
    // One avatar of each type; as the expected paths below show, the user type lands under custom
    // and the system type under system.
    svc.getAvatarDocumentManager().createFile(MyPlacesUtil.AvatarType.user, gone.getId(), "a.png", new ByteArrayInputStream(new byte[] { 1 }));
    svc.getAvatarDocumentManager().createFile(MyPlacesUtil.AvatarType.system, gone.getId(), "b.png", new ByteArrayInputStream(new byte[] { 2 }));
    // An administrator is logged in before the user is deleted.
    HostExample.login("indexing-orphan-admin2", User.SystemRole.SYSTEM_ADMIN);
    UserDbPersister.Default.getInstance().deleteById(gone.getId());
    // Avatar folders are named user followed by the user's external id string.
    String folder = "user" + gone.getId().toExternalString();
    // Only this user's folders are kept and sorted, so both avatar types must carry orphanedbyuser
    // once the user is gone.
    assertEquals(Arrays.asList("/internal/avatar/custom/" + folder, "/internal/avatar/system/" + folder),
                 flagged("/internal/avatar", "orphanedbyuser").stream().filter(n -> n.endsWith("/" + folder)).sorted()
                                                             .collect(Collectors.toList()));
  }

  @Test
  void parserFactoryRegistration() throws Exception
  {
    // an old-style row is replaced by the current registration
    BridelinContextExecutor.execute(ctx -> {
      // Raw JDBC insert of a factory row in the old style: an empty extension list and two
      // non-standard mime types.
      try (PreparedStatement ps = ((ContextImpl)ctx).getBaseDBConnection().prepareStatement(
          "INSERT INTO XY_SEARCH_PARSER_FACTORIES (PARSER_FACTORY_NAME, CLASS_NAME, FILE_EXTENSIONS, MIME_TYPES) VALUES (?, ?, ?, ?)"))
      {
        ps.setString(1, "B2HostedContentParserFactory");
        ps.setString(2, B2HostedContentParserFactory.class.getName());
        ps.setString(3, "");
        ps.setString(4, "xythosxapp/bb-pool,xythosxapp/x-bb-assignment");
        ps.executeUpdate();
      }
      return null;
    }, true);
    // Called twice: the second update must not add another row, so exactly one factory remains.
    BridelinParseConfiguration.updateSearchContentParserFactories();
    BridelinParseConfiguration.updateSearchContentParserFactories();
    List<ContentParserFactoryBase> f = BridelinContextExecutor.execute(ContentParserFactoryManager::getFactories, true);
    assertEquals(1, f.size());
    assertTrue(f.get(0) instanceof B2HostedContentParserFactory);
    // The current registration carries 18 extensions, unlike the empty list in the inserted row.
    assertEquals(18, f.get(0).getFileExtensions().length);
    // Every mime type must be a lower-case application/ or text/ type under 80 characters, so
    // neither of the inserted row's values can survive.
    Pattern mime = Pattern.compile("(application|text)/[a-z0-9.+-]+");
    for (String t : f.get(0).getMimeTypes())
    {
      assertTrue(mime.matcher(t).matches() && t.length() < 80, t);
    }
    // no B2 parser extension is installed: no parser for a PDF
    HostExample.login("indexing-parse-admin", User.SystemRole.SYSTEM_ADMIN);
    svc.getDocumentManagerEx().createFolder("/institution", "indexing-parse");
    svc.getDocumentManagerEx().createFile("/institution/indexing-parse", "a.pdf", new ByteArrayInputStream("x".getBytes()),
                                          DuplicateFileHandling.ThrowError);
    // findEntry's result is cast to FileSystemFile because getContentParser is given the file
    // itself.
    assertNull(BridelinContextExecutor.execute(ctx -> new B2HostedContentParserFactory().getContentParser(
        (FileSystemFile)FileSystem.findEntry(BridelinData.getVirtualServer(), "/institution/indexing-parse/a.pdf", false, ctx))));
  }

  @Test
  void officeDocumentParsedInChildProcess() throws Exception
  {
    HostExample.login("indexing-office-admin", User.SystemRole.SYSTEM_ADMIN);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Builds a real one-paragraph .docx in memory with Apache POI; try-with-resources closes the
    // document after writing.
    try (XWPFDocument d = new XWPFDocument())
    {
      d.createParagraph().createRun().setText("indexing quarterly zebra report");
      d.write(out);
    }
    DocumentManagerEx docs = svc.getDocumentManagerEx();
    docs.createFolder("/institution", "indexing-office");
    docs.createFile("/institution/indexing-office", "report.docx", new ByteArrayInputStream(out.toByteArray()), DuplicateFileHandling.ThrowError);
    // broken.docx has a .docx name but plain-text content, so parsing it must fail.
    docs.createFile("/institution/indexing-office", "broken.docx", new ByteArrayInputStream("not office".getBytes()), DuplicateFileHandling.ThrowError);

    assertEquals("indexing quarterly zebra report", parse("report.docx").trim());
    // The failure reaches the test as an IOException only because parse unwraps it; its message
    // names OOXML.
    IOException e = assertThrows(IOException.class, () -> parse("broken.docx"));
    assertTrue(e.getMessage().contains("OOXML"), e.getMessage());

    // the storage server's reindex runs the registered factories; the text then answers a contents search
    new SearchIndexDBImpl().reindex(1, null, 60, null, null, (entry, ctx) -> entry.getName().startsWith("/institution/indexing-office/"));
    DaslQuery q = new DaslQuery("/institution/indexing-office");
    q.addCriterion(new SearchContainsCriterion("zebra"));
    assertEquals(Arrays.asList("/institution/indexing-office/report.docx"),
                 BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx)).stream().map(FileSystemEntry::getName)
                                        .collect(Collectors.toList()));
  }

  /**
   * Returns the whole extracted text of a file in the indexing-office folder, read through
   * MicrosoftDocParserFactory; the reader is closed when done.
   */
  static String parse(String name) throws Exception
  {
    try
    {
      return BridelinContextExecutor.execute(ctx -> {
        FileSystemFile file = (FileSystemFile)FileSystem.findEntry(BridelinData.getVirtualServer(), "/institution/indexing-office/" + name, false, ctx);
        try (Reader r = new MicrosoftDocParserFactory().getContentParser(file).parse())
        {
          StringWriter w = new StringWriter();
          r.transferTo(w);
          return w.toString();
        }
      });
    }
    catch (RuntimeException e)
    {
      // A checked exception inside the lambda comes out wrapped in a RuntimeException, so the loop
      // walks the cause chain to the first IOException.
      Throwable t = e;
      while (t != null && !(t instanceof IOException))
      {
        t = t.getCause();
      }
      // Rethrows that IOException, or the original wrapper if the chain holds none, for example
      // after a failed cast.
      throw t == null ? e : (IOException)t;
    }
  }
}
