/*
 * Builds one small tree under ROOT for the whole class, then checks DASL queries, the search form,
 * paged listings, membership and area filters, and bulk walks over it. The tree holds alpha.txt (2
 * bytes), beta.txt (6), gamma.html (9), delta.txt (1) and sub/alpha-deep.txt (4). delta.txt is the
 * one file made after a second user logs in. Results are compared as ordered lists of names
 * relative to ROOT, built by names(). Tests that switch off an area setting put it back in a
 * finally block, because the settings are shared.
 */
package blackboard.cms.platform.contentsystem.search;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.apis.DirectoryStructure;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.FileSystemEntryProcessor;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.platform.contentsystem.bulk.BulkFileProcessor;
import blackboard.cms.platform.contentsystem.bulk.LightweightDirectoryEntry;
import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.data.RecursivelyFilterForFiles;
import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchCriterion.Attribute;
import blackboard.cms.platform.contentsystem.search.SearchCriterion.Operator;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SearchJunctionCriterion;
import blackboard.cms.platform.contentsystem.search.SearchMembershipCriterion;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** DASL queries, search forms, paged listing and bulk walks over a small tree of the store. */
@Timeout(60)
class SearchAndListingTest
{
  /**
   * Every path in these tests is built from this root.
   */
  static final String ROOT = "/institution/listing-search";
  /**
   * Set by setUp; the search form's creator filter matches on this user's id.
   */
  static User other;

  @BeforeAll
  static void setUp() throws Exception
  {
    DocumentManagerEx docs = HostExample.start().getDocumentManagerEx();
    // The first four files are created after this login; delta.txt comes after the later login of
    // other, which gives it a different creator.
    HostExample.login("listing-search-admin", User.SystemRole.SYSTEM_ADMIN);
    docs.createFolder("/institution", "listing-search");
    docs.createFolder(ROOT, "sub");
    put(docs, ROOT, "beta.txt", "bbbbbb");
    put(docs, ROOT, "alpha.txt", "aa");
    put(docs, ROOT, "gamma.html", "<p>gg</p>");
    put(docs, ROOT + "/sub", "alpha-deep.txt", "deep");
    other = HostExample.login("listing-search-other", User.SystemRole.SYSTEM_ADMIN);
    put(docs, ROOT, "delta.txt", "d");
  }

  static void put(DocumentManagerEx docs, String dir, String name, String text) throws Exception
  {
    // ThrowError makes a clash with an existing name fail instead of renaming the file.
    docs.createFile(dir, name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), DuplicateFileHandling.ThrowError);
  }

  static List<String> names(List<FileSystemEntry> l)
  {
    // Cuts ROOT and the following slash, so "/institution/listing-search/sub/alpha-deep.txt"
    // becomes "sub/alpha-deep.txt". Every entry passed in must lie under ROOT.
    return l.stream().map(e -> e.getName().substring(ROOT.length() + 1)).collect(Collectors.toList());
  }

  static List<String> run(DaslQuery q) throws Exception
  {
    // execute provides the store context that executeDASL needs and returns its list of entries.
    return names(BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx)));
  }

  /**
   * Takes flat key and value pairs; an odd count fails on keyValues[i + 1]. targetPath is set
   * first, so a pair with the same key replaces it.
   */
  static List<String> search(String... keyValues) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("targetPath", ROOT);
    for (int i = 0; i < keyValues.length; i += 2)
    {
      p.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return names(BridelinContextExecutor.execute(ctx -> CriterionSearchUtil.searchFileSystem(p, ctx)));
  }

  @Test
  void daslQueryFiltersSortsPagesAndHandsHitsToAProcessor() throws Exception
  {
    DaslQuery q = new DaslQuery(ROOT);
    // The sort is on the entry's own name: "alpha.txt" comes before "alpha-deep.txt" in descending
    // order because '.' sorts after '-'. The default depth reaches into sub.
    q.addCriterion(new SearchCriterion(Attribute.Name, "alpha%", Operator.LIKE));
    q.addSortClause(SortOrder.DESCENDING, Attribute.Name);
    assertEquals(Arrays.asList("alpha.txt", "sub/alpha-deep.txt"), run(q));

    // one level only, a page of two, OR junction; the search root itself is never a hit
    DaslQuery page = new DaslQuery(ROOT);
    page.setDepth(SearchDepth.IMMEDIATE_CHILDREN);
    // Matches alpha.txt, beta.txt, delta.txt and sub at this level; gamma.html fails both
    // criteria, and alpha-deep.txt is one level too deep, which leaves four hits.
    page.addCriterion(new SearchJunctionCriterion(Arrays.asList(new SearchCriterion(Attribute.Name, "%.txt", Operator.LIKE),
                                                                new SearchCriterion(Attribute.Name, "sub", Operator.EQUALS)), false));
    page.addSortClause(SortOrder.ASCENDING, Attribute.Name);
    // The range is one-based and inclusive: 1 to 2 gives the first two of the four hits, and 3 to
    // 10 gives the last two with nothing after them.
    page.setRange(new DaslQuery.Range(1, 2));
    assertEquals(Arrays.asList("alpha.txt", "beta.txt"), run(page));
    assertTrue(page.doMoreRowsExist());
    page.setRange(new DaslQuery.Range(3, 10));
    assertEquals(Arrays.asList("delta.txt", "sub"), run(page));
    assertFalse(page.doMoreRowsExist());

    // a processor gets every hit, and the method answers null
    List<String> seen = new ArrayList<String>();
    // The two-argument form with "gamma" gives the single hit gamma.html, and the processor
    // receives full paths rather than relative names.
    DaslQuery all = new DaslQuery(ROOT, "gamma");
    assertNull(BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASLAndProcessResults(all, ctx, new FileSystemEntryProcessor()
    {
      public void process(FileSystemEntry entry)
      {
        seen.add(entry.getName());
      }
    })));
    assertEquals(Arrays.asList(ROOT + "/gamma.html"), seen);
  }

  @Test
  void membershipCriterionFindsOnlyTheMembersCourses() throws Exception
  {
    HostExample.login("listing-member-admin", User.SystemRole.SYSTEM_ADMIN);
    DocumentManagerEx docs = HostExample.start().getDocumentManagerEx();
    // Remembered so the finally block can put the eReserves setting back as it was.
    boolean eReservesAvailable = ContentSystemSettings.Area.EReserve.isAvailable();
    ContentSystemSettings.Area.EReserve.setIsAvailable(true);
    List<Course> courses = new ArrayList<Course>();
    // the last id starts with the member's course id
    for (String id : new String[] { "listing-mine", "listing-theirs", "listing-mine2" })
    {
      Course c = new Course();
      c.setCourseId(id);
      c.setTitle(id);
      CourseDbPersister.Default.getInstance().persist(c);
      // Each course gets a home folder with its own notes.txt; createCourseDirectories adds the
      // course folders that the eReserves listing below reads.
      put(docs, docs.findOrCreateCourseHomeDirectory(c).getLocation(), "notes.txt", id);
      BridelinContextExecutor.execute(ctx -> { DirectoryStructure.createCourseDirectories(c); return null; });
      courses.add(c);
    }
    // This login makes member the user the queries below run for.
    User member = HostExample.login("listing-member", User.SystemRole.NONE);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(courses.get(0).getId());
    cm.setUserId(member.getId());
    cm.setIsAvailable(true);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);

    DaslQuery q = new DaslQuery("/courses");
    // listing-mine2 is left out although its id starts with listing-mine, so membership matches
    // the whole course, not a prefix. The filter on "listing" drops courses that other tests
    // created in the same store.
    q.addCriterion(new SearchMembershipCriterion(Course.ServiceLevel.FULL), new SearchCriterion(Attribute.Name, "notes.txt", Operator.EQUALS));
    assertEquals(Arrays.asList("/courses/listing-mine/notes.txt"),
                 BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx), true).stream().map(FileSystemEntry::getName)
                                        .filter(n -> n.contains("listing")).collect(Collectors.toList()));

    // the eReserves area lists the member's course folder alone
    List<String> seen = new ArrayList<String>();
    try
    {
      BridelinContextExecutor.execute(ctx -> BridelinFileSystemUtil.processReadableDirectoryContents(
          (FileSystemDirectory)FileSystem.findEntry(BridelinData.getVirtualServer(), BridelinData.getEReservesDirName(), false, ctx),
          ctx, false, new FileSystemEntryProcessor()
          {
            public void process(FileSystemEntry entry)
            {
              seen.add(entry.getName());
            }
          }), true);
    }
    finally
    {
      ContentSystemSettings.Area.EReserve.setIsAvailable(eReservesAvailable);
    }
    // Keeps only this test's folders, because other courses may share the eReserves area.
    seen.removeIf(n -> !n.contains("listing"));
    assertEquals(Arrays.asList(BridelinData.getEReservesDirName() + "/listing-mine"), seen);
  }

  @Test
  void searchFormFiltersByNameAndCreator() throws Exception
  {
    // Both files whose names contain "alpha" are found, at any depth, in this order.
    assertEquals(Arrays.asList("sub/alpha-deep.txt", "alpha.txt"), search("filename", "alpha"));
    // the creator filter: only what the other user made
    String otherPrincipal = "BB:U:" + other.getId().getExternalString();
    assertEquals(Arrays.asList("delta.txt"), search("principal", otherPrincipal, "prinmod", "creator"));
    // an unknown principal adds no filter
    assertEquals(6, search("principal", "BB:U:_999999_1", "prinmod", "creator").size());
    // the request marked as a collision check is not searched
    assertEquals(0, search("filename", "alpha", "x-bb-collision-97c235664ff84badb77e55d6c26e4852", "1").size());
  }

  @Test
  void areaSwitchedOffIsExcludedFromSearches() throws Exception
  {
    // The Institution area holds ROOT; once it is off, areaAvailabilityQuery excludes beta.txt.
    ContentSystemSettings.Area.Institution.setIsAvailable(false);
    try
    {
      DaslQuery q = new DaslQuery("/");
      q.addCriterion(CriterionSearchUtil.areaAvailabilityQuery(), new SearchCriterion(Attribute.Name, "beta.txt", Operator.EQUALS));
      assertEquals(0, BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx)).size());
    }
    finally
    {
      ContentSystemSettings.Area.Institution.setIsAvailable(true);
    }
    DaslQuery q = new DaslQuery("/");
    q.addCriterion(CriterionSearchUtil.areaAvailabilityQuery(), new SearchCriterion(Attribute.Name, "beta.txt", Operator.EQUALS));
    // Exactly one hit relies on there being no other beta.txt anywhere in the store.
    assertEquals(1, BridelinContextExecutor.execute(ctx -> DaslQuery.executeDASL(q, ctx)).size());
  }

  @Test
  void pagedListSortsBySizeAndReadableFoldersAreWalked() throws Exception
  {
    // Files only, by size, largest first: gamma.html (9), beta.txt (6), alpha.txt (2), delta.txt
    // (1); page 1 to 2 gives the first two, and more remain.
    PagedDirectoryList l = new PagedDirectoryList(ROOT, "Size", SortOrder.DESCENDING, SearchDepth.IMMEDIATE_CHILDREN,
                                                  PagedDirectoryList.ResourceType.File);
    PagedDirectoryList.PagedResults r = BridelinContextExecutor.execute(ctx -> l.getPagedChildren(1, 2, null, ctx));
    assertEquals(Arrays.asList("gamma.html", "beta.txt"), names(r.getResultEntries()));
    assertTrue(r.doMoreResultsExist());
    // an unknown sort column is refused
    assertThrows(IllegalArgumentException.class, () -> new PagedDirectoryList(ROOT, "size", null, SearchDepth.INFINITY));

    // each readable folder, to any depth, handed to a processor
    List<String> dirs = new ArrayList<String>();
    // Only sub is a folder below ROOT; ROOT itself is not handed to the processor.
    BridelinContextExecutor.execute(ctx -> BridelinFileSystemUtil.processReadableDirectories(
        (FileSystemDirectory)FileSystem.findEntry(BridelinData.getVirtualServer(), ROOT, false, ctx), ctx, true, null,
        new FileSystemEntryProcessor()
        {
          public void process(FileSystemEntry entry)
          {
            dirs.add(entry.getName());
          }
        }, null));
    assertEquals(Arrays.asList(ROOT + "/sub"), dirs);
  }

  @Test
  void bulkWalkCollectsTheTreeAndItsFiles() throws Exception
  {
    // The count covers files at every depth: four at the top plus alpha-deep.txt gives 5.
    LightweightDirectoryEntry tree = BulkFileProcessor.collectTree(ROOT);
    assertEquals(5, tree.getFileCount());
    assertEquals(Arrays.asList("sub"), tree.childDirectories().stream().map(LightweightDirectoryEntry::getBaseName)
                                           .collect(Collectors.toList()));
    // A path that does not exist gives null rather than an exception.
    assertNull(BulkFileProcessor.collectTree(ROOT + "/listing-missing"));

    RecursivelyFilterForFiles files = new RecursivelyFilterForFiles();
    BulkFileProcessor.processTree(ROOT, files);
    List<String> paths = new ArrayList<String>(files.getFullPathLocations());
    // Sorted into natural order, so the check does not depend on the order the walk visits files
    // in.
    paths.sort(null);
    assertEquals(Arrays.asList(ROOT + "/alpha.txt", ROOT + "/beta.txt", ROOT + "/delta.txt", ROOT + "/gamma.html",
                               ROOT + "/sub/alpha-deep.txt"), paths);
  }
}
