/*
 * Drives course copy through CSFileCopyHandlerImpl against a fixture course whose files sit in
 * /docs, /docs/deep and /img, and whose two items link to those files by xid URLs. Each test
 * builds its own fixture and target course, calls one handler entry point, then checks three
 * things: the target's file tree, the old-to-new permanent-id map the handler fills, and the links
 * re-registered under target items. The map is shared state across calls: the handler records a
 * new id for each file it copies, and a later request for an already mapped file returns the
 * earlier copy's URL.
 */
package blackboard.cms.cxutil;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.cms.cxutil.CSFileCopyHandlerImpl;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Course copy through the host's CSFileCopyHandler. */
@Timeout(60)
class CourseCopyTest
{
  /**
   * Every folder and file the fixture lays out, as paths relative to a course home; f.tree strips
   * the home prefix, so source and target trees compare directly against this set.
   */
  private static final Set<String> ALL = Set.of("/docs", "/docs/a.txt", "/docs/deep", "/docs/deep/b.html", "/img", "/img/c.png");

  /**
   * Copies the whole source home into the target's home, creating that home if needed, under the
   * given clone option. Returns the map the handler filled from source permanent ids to the
   * copies' ids; it starts empty, so each entry comes from this one call.
   */
  private static Map<String, String> copy(CourseFilesFixture f, Course tgt, CourseCloneConfig.CloneOptions option) throws Exception
  {
    Map<String, String> map = new HashMap<String, String>();
    CloneConfig cfg = new CloneConfig();
    cfg.setCloneOptions(option);
    CSFileCopyHandler handler = new CSFileCopyHandlerImpl();
    handler.copyCourseFiles(f.home, f.dm.findOrCreateCourseHomeDirectory(tgt).getLocation(), map, tgt, f.src, cfg);
    return map;
  }

  @Test
  void copiesCourseFilesWithOldToNewIds() throws Exception
  {
    // the course ids, and so the home paths, hold regex characters: the files are still copied in place
    CourseFilesFixture f = new CourseFilesFixture("copy(1)+");
    Course tgt = f.course("tgt");
    // LINKS_AND_COURSE_FILES copies the full tree, so both a and c get entries in the map.
    Map<String, String> map = copy(f, tgt, CourseCloneConfig.CloneOptions.LINKS_AND_COURSE_FILES);
    // The target home is /courses/ plus the course id, and that id contains the fixture name, so
    // this path holds '(', ')' and '+'.
    String th = "/courses/" + tgt.getCourseId();
    assertEquals(ALL, f.tree(th));
    // Loading by the mapped id and reading it shows the copy holds the source bytes, not just a
    // path.
    assertEquals("AAA", f.text("/xid-" + map.get(f.a.getPermanentId())));
    // The copy of c keeps its relative place, /img/c.png, under the target home.
    assertEquals(th + "/img/c.png", f.dm.loadFile("/xid-" + map.get(f.c.getPermanentId())).getLocation());
    assertEquals(ALL, f.tree(f.home), "the source stays");
  }

  @Test
  void cloneOptionsChooseWhatIsCopied() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("opt");
    Course links = f.course("links");
    // LINKS alone copies no files, so the target home stays empty.
    copy(f, links, CourseCloneConfig.CloneOptions.LINKS);
    assertEquals(Set.of(), f.tree("/courses/" + links.getCourseId()));
    // Registers a link from item one to a.txt, giving LINKS_AND_REGISTERED exactly one registered
    // file to copy.
    f.svc.getResourceLinkManager().registerResourceLink(f.src.getId(), f.one.getId(), "/xid-" + f.a.getPermanentId());
    Course reg = f.course("reg");
    // Item one's body also links c, but only a is registered, and only a is copied.
    copy(f, reg, CourseCloneConfig.CloneOptions.LINKS_AND_REGISTERED);
    assertEquals(Set.of("/docs", "/docs/a.txt"), f.tree("/courses/" + reg.getCourseId()), "only the registered file and its folder");
  }

  @Test
  void rewritesLinksCopiesTargetsAndReRegistersLinks() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("ln");
    Course tgt = f.course("tgt");
    // The target home path is an argument to every handler call below.
    String th = f.dm.findOrCreateCourseHomeDirectory(tgt).getLocation();
    // Target items that the source items' links are re-registered under; only their ids matter, so
    // the bodies are empty.
    Content t1 = CourseFilesFixture.item(tgt, "one", ""), t2 = CourseFilesFixture.item(tgt, "two", "");
    f.svc.getResourceLinkManager().registerResourceLink(f.src.getId(), f.one.getId(), "/xid-" + f.a.getPermanentId());
    f.svc.getResourceLinkManager().registerResourceLink(f.src.getId(), f.two.getId(), "/xid-" + f.b.getPermanentId());
    CSFileCopyHandler handler = new CSFileCopyHandlerImpl();
    Map<String, String> map = new HashMap<String, String>();
    // One result set collects statuses from both parse calls, so the missing id from item two
    // lands under FileNotFound here.
    CSResultSet rs = new CSResultSet(tgt.getId(), t1.getId(), "one", "content");
    // Rewrites each xid link in the text to the id of a copy, copying the file the first time it
    // is seen and recording old to new in map.
    String text1 = handler.parseVTBEText(f.one.getBody().getText(), f.home, th, tgt, f.src, true, map, rs, true, false, null);
    String text2 = handler.parseVTBEText(f.two.getBody().getText(), f.home, th, tgt, f.src, true, map, rs, true, false, null);

    String newA = map.get(f.a.getPermanentId()), newB = map.get(f.b.getPermanentId());
    // Item one's stub-prefixed links keep everything before bbcswebdav/; only the ids change.
    assertTrue(text1.contains("bbcswebdav/xid-" + newA + "\"") && text1.contains("bbcswebdav/xid-" + map.get(f.c.getPermanentId()) + "\""), text1);
    // Item two is unchanged apart from b's id: no file has id 99999_1, so that link stays as
    // written.
    assertEquals("<a href=\"/bbcswebdav/xid-" + newB + "\">b</a> <a href=\"/bbcswebdav/xid-99999_1\">gone</a>", text2);
    // Copying linked files recreates their folders as well, /docs/deep for b and /img for c.
    assertEquals(Set.of("/docs", "/docs/a.txt", "/docs/deep", "/docs/deep/b.html", "/img", "/img/c.png"), f.tree(th));
    assertTrue(rs.getResultMap().get(CSResource.CSStatus.FileNotFound).containsKey("99999_1"));
    // a's old id is already in map, so the handler returns the mapped URL instead of copying
    // again.
    assertEquals("/xid-" + newA, handler.copyCSFileByBridelinIdUrl("/xid-" + f.a.getPermanentId(), f.home, th, tgt, f.src, true, map, "a.txt", rs, true, false, null),
                 "a file copied once is not copied again");

    // Maps each source item id to its target item, both in external form, so updateCSLinks knows
    // which parent each copied link belongs under.
    Map<String, String> parents = Map.of(f.one.getId().toExternalString(), t1.getId().toExternalString(), f.two.getId().toExternalString(), t2.getId().toExternalString());
    // Only a has a new id in this map, leaving b unmapped.
    handler.updateCSLinks(f.src.getId(), tgt.getId(), Content.DATA_TYPE, parents, Map.of(f.a.getPermanentId(), newA));
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    assertEquals(List.of(newA), ids(dao.loadByCourseIdAndParentId(tgt.getId(), t1.getId())));
    assertEquals(List.of(f.b.getPermanentId()), ids(dao.loadByCourseIdAndParentId(tgt.getId(), t2.getId())), "an unmapped file keeps its id");
    assertEquals("true", linked(f, newA), "the target file is marked linked");
  }

  @Test
  void copyReferencedLinksCopiesTheItemsLinkedFiles() throws Exception
  {
    CourseFilesFixture f = new CourseFilesFixture("rl");
    Course tgt = f.course("tgt");
    String th = f.dm.findOrCreateCourseHomeDirectory(tgt).getLocation();
    // One registered link points to a real file and one to an id with no file, so
    // copyReferencedLinks meets both cases.
    f.svc.getResourceLinkManager().registerResourceLink(f.src.getId(), f.one.getId(), "/xid-" + f.c.getPermanentId());
    f.svc.getResourceLinkManager().registerResourceLink(f.src.getId(), f.one.getId(), "/xid-99998_1");
    Map<String, String> map = new HashMap<String, String>();
    CSResultSet rs = new CSResultSet(tgt.getId(), null, "one", "content");
    new CSFileCopyHandlerImpl().copyReferencedLinks(CourseCloneConfig.CloneOptions.LINKS_AND_REGISTERED, f.one.getId(), f.home, th, tgt, f.src, map, rs);
    // Only c and its folder are copied; the missing id copies nothing and raises no exception.
    assertEquals(Set.of("/img", "/img/c.png"), f.tree(th));
    assertTrue(map.containsKey(f.c.getPermanentId()));
  }

  private static List<String> ids(List<CSResourceLink> links)
  {
    // Resource ids of the links, in the order the DAO returned them.
    return links.stream().map(CSResourceLink::getResourceId).collect(Collectors.toList());
  }

  private static String linked(CourseFilesFixture f, String id) throws Exception
  {
    // Reads the linked property of the file behind /xid-id through a context of its own.
    com.bridelin.security.api.Context ctx = blackboard.cms.bridelin.BridelinContextUtil.getContext();
    try
    {
      return blackboard.cms.bridelin.BridelinUtil.getBridelinProperty("blackboard.com", "linked",
          blackboard.cms.bridelin.BridelinFileSystemUtil.findFileSystemEntryByRequest("/xid-" + id, ctx), ctx).getValue();
    }
    finally
    {
      // Released in finally, so a failed lookup does not leave the context held.
      blackboard.cms.bridelin.BridelinContextUtil.releaseContext(ctx);
    }
  }
}
