/*
 * Tests building and parsing content system web addresses, home folder and picker settings, the
 * picker check on linked entries, context menus added after embedded file links, and file and
 * WebDAV responses. The servlet request, response, dispatcher and context are dynamic proxies
 * built by fake, which answers from a map of method names. Res collects what a response receives
 * so the tests can assert on status, headers and body.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import com.bridelin.webui.BbWebuiURL;
import host.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Web addresses of stored files: parsed, resolved and built, the home folder settings and pickers, context menus, files and WebDAV served. */
@Timeout(60)
class NavigationAndWebDavTest
{
  /** A request of the host's servlet container: answers the named getters from the map, null otherwise. */
  @SuppressWarnings("unchecked")
  static <T> T fake(Class<T> type, Map<String, Object> answers)
  {
    return (T) Proxy.newProxyInstance(NavigationAndWebDavTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
      // The key is the method name plus ":" and the single String argument when the method takes
      // exactly one String, for example "getHeader:Depth". If that key has no answer, the bare
      // method name is tried.
      Object v = answers.get(m.getName() + (a != null && a.length == 1 && a[0] instanceof String ? ":" + a[0] : ""));
      if (v == null) v = answers.get(m.getName());
      // A Function answer is called with the argument array. This lets an answer compute a result
      // or record a call.
      if (v instanceof java.util.function.Function) return ((java.util.function.Function<Object[], Object>) v).apply(a);
      // Returning null for a boolean or int result would fail on unboxing, so unanswered methods
      // of those types give false or 0.
      if (v == null && m.getReturnType() == boolean.class) return false;
      if (v == null && m.getReturnType() == int.class) return 0;
      return v;
    });
  }

  /** Response of the host's servlet container: keeps status, headers and body. */
  static final class Res
  {
    /**
     * Starts at 200, so a handler that never sets a status reads as success.
     */
    int status = 200;
    final Map<String, String> headers = new java.util.HashMap<>();
    final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    /**
     * setHeader and addHeader both overwrite the map entry, so only the last value for a name is
     * kept. Each getOutputStream call returns a new stream, but all of them write into the same
     * body.
     */
    final HttpServletResponse proxy = fake(HttpServletResponse.class, new java.util.HashMap<>(Map.of(
        "setStatus", (java.util.function.Function<Object[], Object>) a -> { status = (Integer) a[0]; return null; },
        "sendError", (java.util.function.Function<Object[], Object>) a -> { status = (Integer) a[0]; return null; },
        "setHeader", (java.util.function.Function<Object[], Object>) a -> { headers.put((String) a[0], (String) a[1]); return null; },
        "addHeader", (java.util.function.Function<Object[], Object>) a -> { headers.put((String) a[0], (String) a[1]); return null; },
        "getHeader", (java.util.function.Function<Object[], Object>) a -> headers.get((String) a[0]),
        "getOutputStream", (java.util.function.Function<Object[], Object>) a -> new javax.servlet.ServletOutputStream() {
          public void write(int b) { body.write(b); }
          public boolean isReady() { return true; }
          public void setWriteListener(javax.servlet.WriteListener l) { } })));
  }

  static HttpServletRequest req(String method, String uri, String pathInfo, Map<String, String> hdrs)
  {
    Map<String, Object> m = new java.util.HashMap<>();
    m.put("getMethod", method);
    m.put("getRequestURI", uri);
    // Without pathInfo, getPathInfo answers null.
    if (pathInfo != null) m.put("getPathInfo", pathInfo);
    // Header names are looked up exactly as given in hdrs, with case respected. getHeaders returns
    // zero or one value.
    m.put("getHeader", (java.util.function.Function<Object[], Object>) a -> hdrs.get((String) a[0]));
    m.put("getHeaders", (java.util.function.Function<Object[], Object>) a -> java.util.Collections.enumeration(hdrs.containsKey((String) a[0]) ? java.util.List.of(hdrs.get((String) a[0])) : java.util.List.of()));
    m.put("getHeaderNames", (java.util.function.Function<Object[], Object>) a -> java.util.Collections.enumeration(hdrs.keySet()));
    m.put("getParameterMap", new java.util.HashMap<>());
    m.put("getAttributeNames", (java.util.function.Function<Object[], Object>) a -> java.util.Collections.emptyEnumeration());
    m.put("getParameterNames", (java.util.function.Function<Object[], Object>) a -> java.util.Collections.emptyEnumeration());
    m.put("getCookies", new javax.servlet.http.Cookie[0]);
    return fake(HttpServletRequest.class, m);
  }

  @Test
  void parseAndResolveUrls() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    NavigationManager nm = w.svc.getNavigationManager();
    String xid = w.b.getPermanentId();
    // A "/xid-" address with no version suffix reports version -1.
    ResourceURL byId = nm.parseResourceLocation("/bbcswebdav/xid-" + xid);
    assertEquals(xid, byId.getPermanentId());
    assertEquals(w.b.getLocation(), byId.getLocation());
    assertEquals(-1, byId.getVersion());
    // The query string is ignored when the path is resolved.
    ResourceURL byPath = nm.parseResourceLocation("/bbcswebdav" + w.a.getLocation() + "?x=1");
    assertEquals(w.a.getPermanentId(), byPath.getPermanentId());
    // An absolute address with a host resolves to no permanent id.
    assertNull(nm.parseResourceLocation("https://host.invalid/bbcswebdav" + w.a.getLocation()).getPermanentId());
    // The link form carries the parent course's pk1, the linked resource id and version 2. The
    // trailing "/xid-<id>-2" gives the version that is served.
    ResourceURL linked = nm.parseResourceLocation("/bbcswebdav/pid-" + ((blackboard.persist.PkId) w.course.getId()).getPk1()
        + "-dt-course-rid-" + xid + "-2/xid-" + xid + "-2");
    assertEquals(w.course.getId(), linked.getParentId());
    assertEquals(xid, linked.getLinkResourceId());
    assertEquals(2, linked.getLinkResourceVersion());
    assertEquals(2, linked.getVersion());
    // A path that climbs out with ".." is marked invalid and resolves to nothing.
    ResourceURL spoof = nm.parseResourceLocation("/bbcswebdav/courses/../users/x");
    assertFalse(spoof.isValid());
    assertNull(spoof.getPermanentId());
    com.bridelin.security.api.Context bc = BridelinContextUtil.getContext();
    try
    {
      // For this entry, getName returns the full location of b.
      assertEquals(w.b.getLocation(), BridelinFileSystemUtil.loadFileSystemEntryByRequest("/bbcswebdav/xid-" + xid, bc).getName());
      assertNull(BridelinFileSystemUtil.loadFileSystemEntryByRequest(w.home + "/none.txt", bc));
    }
    finally
    {
      BridelinContextUtil.releaseContext(bc);
    }
  }

  @Test
  void buildUrls() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    NavigationManager nm = w.svc.getNavigationManager();
    String xid = w.b.getPermanentId();
    assertEquals("/bbcswebdav/xid-" + xid, nm.getWebDAVUrl(w.b.getLocation()));
    assertEquals("/xid-" + xid, nm.getBridelinIdUrl(xid));
    assertEquals("/bbcswebdav/courses/x", nm.getRelativeWebDAVURI("courses/x"));
    // An empty path stays empty instead of gaining the "/bbcswebdav" prefix.
    assertEquals("", nm.getRelativeWebDAVURI(""));
    assertTrue(nm.getFrameViewUrl(w.b.getLocation()).contains(w.b.getLocation() + "?action=frameset&subaction=view"));
    w.dm.enableFileVersions(w.b.getLocation(), true);
    // Replacing the file after versioning is enabled adds a version, so the versioned address
    // below refers to a file that exists.
    w.dm.createFile(w.home, "b.txt", new ByteArrayInputStream("v2".getBytes()), DuplicateFileHandling.Replace);
    assertEquals("/bbcswebdav/xid-" + xid + "-1", nm.getWebDAVUrl(w.b.getLocation(), 1));
    // Asking for the address of a missing file throws.
    assertThrows(RuntimeException.class, () -> nm.getWebDAVUrl(w.home + "/none.txt"));
    // the id of a web address, with a docstore number of two digits
    assertEquals("123_12", new BbWebuiURL("/bbcswebdav/xid-123_12").getBridelinId());
    // A trailing file name is joined to the id with "-".
    assertEquals("123_12-f.pdf", new BbWebuiURL("/bbcswebdav/xid-123_12/f.pdf").getBridelinId());
    assertFalse(new BbWebuiURL("/bbcswebdav/courses/a.pdf").isEntryId());
  }

  @Test
  void homeFolderSettingsAndPicker() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    NavigationManager nm = w.svc.getNavigationManager();
    // Until set, both the home folder and the editor home are the course home.
    assertEquals(w.home, nm.getHomeDirectory(w.course));
    assertEquals(w.home, nm.getVTBEHome(w.course));
    nm.setHomeDirectory(w.course.getId(), w.sub.getLocation());
    nm.setVTBEHome(w.course.getId(), w.sub.getLocation());
    // Setting a folder that does not exist throws, and it leaves the setting made just before
    // unchanged.
    assertThrows(Exception.class, () -> nm.setHomeDirectory(w.course.getId(), w.home + "/none"));
    assertEquals(w.sub.getLocation(), nm.getHomeDirectory(w.course));
    assertEquals(w.sub.getLocation(), nm.getVTBEHome(w.course));
    // The default stays the course home even after the setting is changed.
    assertEquals(w.home, nm.getDefaultHomeDirectory(w.course));
    assertTrue(nm.getTopLevelFolders().contains("/courses"));
    assertFalse(nm.isPicker());
    // start_path is the file's permanent id, not its path.
    assertEquals("/webapps/cmsmain/execute/resourcePicker?multi=true&uploadTabAvailable=true&start_path=" + w.b.getPermanentId()
        + "&cmd=pickFile", nm.getPickerURL(NavigationManager.PickerType.FILE, null, w.b.getLocation(), true));
    // Acting as the admin inside the course, the location from context is the home folder set
    // above.
    SecurityManagerTest.actAs(w.admin, w.course);
    assertEquals(w.sub.getLocation(), nm.getLocationByContext());
    assertTrue(nm.getPickerURL(NavigationManager.PickerType.FOLDER).endsWith("&cmd=pickFolder&course_id=" + w.course.getId().toExternalString()));
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(
        req("GET", "/webapps/cmsmain/webui/x", null, Map.of("REFERER", "https://host.invalid/webapps/cmsmain/folderpicker")));
    assertTrue(nm.isPicker());
    assertTrue(nm.isFolderPicker());
    assertFalse(nm.isExcludeFolderPicker());
  }

  @Test
  void pickerCheckOfLinkedEntries() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    // b becomes readable by every authenticated user, so another user may pick it as it is, while
    // a would need its permissions changed. With no user given, a can be picked as it is.
    w.sm.updateAccessControl(w.b.getLocation(), "AUTHENTICATED@PUBLIC", true, false, false, false);
    String other = SecurityManagerTest.pid(w.u2);
    com.bridelin.security.api.Context bc = BridelinContextUtil.getContext();
    try
    {
      assertEquals(BridelinUtil.CAN_PICK, BridelinUtil.pickerCanChooseFileSystemEntry(bc, BridelinFileSystemUtil.loadFileSystemEntryByRequest(w.b.getLocation(), bc), other));
      assertEquals(BridelinUtil.CAN_PICK_WITH_PERMISSIONS_CHANGE, BridelinUtil.pickerCanChooseFileSystemEntry(bc, BridelinFileSystemUtil.loadFileSystemEntryByRequest(w.a.getLocation(), bc), other));
      assertEquals(BridelinUtil.CAN_PICK, BridelinUtil.pickerCanChooseFileSystemEntry(bc, BridelinFileSystemUtil.loadFileSystemEntryByRequest(w.a.getLocation(), bc), null));
    }
    finally
    {
      BridelinContextUtil.releaseContext(bc);
    }
  }

  @Test
  void contextMenuAfterEachLink() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    java.util.List<String> urls = new java.util.ArrayList<>();
    // Each include writes the menu span into the response. The include is the only source of the
    // inserted markup.
    RequestDispatcher rd = fake(RequestDispatcher.class, Map.of("include", (java.util.function.Function<Object[], Object>) a -> {
      try
      {
        ((javax.servlet.ServletResponse) a[1]).getWriter().write("<span class=\"contextMenuContainer\">menu</span>");
      }
      catch (java.io.IOException e)
      {
        throw new RuntimeException(e);
      }
      return null;
    }));
    // The array lets the getContext answer return the very context being built.
    ServletContext[] sc = new ServletContext[1];
    sc[0] = fake(ServletContext.class, Map.of("getContext", (java.util.function.Function<Object[], Object>) a -> sc[0],
        "getRequestDispatcher", (java.util.function.Function<Object[], Object>) a -> { urls.add((String) a[0]); return rd; }));
    HttpServletRequest rq = fake(HttpServletRequest.class, Map.of("getServletContext", sc[0]));
    // Only links whose address begins with this stub get a menu.
    String stub = "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav";
    String html = "<p><a href=\"" + stub + "/xid-" + w.a.getPermanentId() + "\">A</a> <img src=\"" + stub + "/xid-" + w.b.getPermanentId()
        + "\"> <a href=\"/bbcswebdav/xid-99999999_1\">gone</a> <a href=\"https://host.invalid/x\">ext</a></p>";
    String out = w.svc.getNavigationManager().generateVTBEHTMLFileContextualMenu(rq, new Res().proxy, html, "_1_1");
    // Two menus are added: one after the stub link to a, and one after the img tag for b. The
    // plain "/bbcswebdav/xid-99999999_1" link and the external link get none, which gives two
    // dispatcher calls.
    assertEquals(html.replace("\">A</a>", "\">A</a><span class=\"contextMenuContainer\">menu</span>")
        .replace("\"> <a href=\"/bbcswebdav/xid-9", "\"><span class=\"contextMenuContainer\">menu</span> <a href=\"/bbcswebdav/xid-9"), out);
    assertEquals(2, urls.size());
    // The first include targets a's web UI path with the contextual menu action.
    assertTrue(urls.get(0).startsWith("/webui" + w.a.getLocation() + "?action=details&subaction=contextualmenu"));
    // dollar signs in the text of links are kept
    String priced = "<a href=\"" + stub + "/xid-" + w.a.getPermanentId() + "\">Price $5</a> <a href=\"https://host.invalid/x\">$ 6</a>";
    // Text such as "$5", which regex replacement strings treat specially, must come through
    // unchanged next to the inserted menu.
    assertEquals(priced.replace("$5</a>", "$5</a><span class=\"contextMenuContainer\">menu</span>"),
                 w.svc.getNavigationManager().generateVTBEHTMLFileContextualMenu(rq, new Res().proxy, priced, "_1_1"));
  }

  @Test
  void serveFilesAndWebDav() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(SecurityManagerTest.uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    blackboard.platform.contentsystem.manager.PrivateDocumentManager pm = svc.getPrivateDocumentManager();
    String dir = "/internal/" + SecurityManagerTest.uniq("dd");
    // Private documents live under /internal, in a folder made unique per run.
    pm.findOrCreateFolder(dir);
    Resource f = pm.createFile(dir + "/a.txt", new ByteArrayInputStream("hello".getBytes()), DuplicateFileHandling.Rename);
    pm.createFile(dir + "/b.txt", new ByteArrayInputStream("b".getBytes()), DuplicateFileHandling.Rename);
    Res r = new Res();
    pm.dispatchDocument(req("GET", "/x", "/x", Map.of()), r.proxy, f.getLocation());
    assertEquals(200, r.status);
    assertEquals("hello", r.body.toString());
    // The ".txt" file is served as text/plain, with its body written to the response stream.
    assertEquals("text/plain", r.headers.get("Content-Type"));
    r = new Res();
    pm.dispatchDocument(req("GET", "/x", "/x", Map.of()), r.proxy, dir + "/none.txt");
    // A missing document gives 404 instead of throwing.
    assertEquals(404, r.status);

    SecurityManagerEx sm = svc.getSecurityManagerEx();
    r = new Res();
    // OPTIONS at the root from a BbDrive client answers 200 and allows only OPTIONS.
    sm.dispatchWebDAVOptions(req("OPTIONS", "/", "/", Map.of("User-Agent", "BbDrive/1")), r.proxy, null);
    assertEquals(200, r.status);
    assertEquals("OPTIONS", r.headers.get("Allow"));
    r = new Res();
    // PROPFIND at the root is refused with 400.
    sm.dispatchWebDAVOptions(req("PROPFIND", "/", "/", Map.of("User-Agent", "BbDrive/1")), r.proxy, null);
    assertEquals(400, r.status);
    r = new Res();
    // OPTIONS on a real folder advertises PROPFIND among the allowed methods.
    sm.dispatchWebDAVOptions(req("OPTIONS", "/x", dir, Map.of()), r.proxy, null);
    assertEquals(200, r.status);
    assertTrue(r.headers.get("Allow").contains("PROPFIND"));
    r = new Res();
    sm.dispatchWebDAVOptions(req("PROPFIND", "/x", dir, Map.of("Depth", "1")), r.proxy, null);
    // Depth 1 on the folder gives a 207 multi-status body that names both files.
    assertEquals(207, r.status);
    assertTrue(r.body.toString().contains(dir + "/a.txt") && r.body.toString().contains(dir + "/b.txt"));
  }
}
