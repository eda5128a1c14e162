/*
 * Reaches the host's listeners and the storage server's plug-ins through the same entry points
 * their callers use: persisting users, courses and memberships, firing lifecycle events, creating
 * entries inside executor contexts, and handing servlet requests to the session and authentication
 * code. The helpers make unique names, read entries, file contents and properties each in a fresh
 * executor context, and fake HttpServletRequest and HttpServletResponse with
 * java.lang.reflect.Proxy. The last test runs CdnRun in a child JVM with its own bb.home, because
 * the CDN configuration is read once at boot and has to differ from the one the other tests use.
 */
package blackboard.cms.bridelin.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BlackboardFileMetaData.VersioningOption;
import blackboard.cms.bridelin.impl.BlackboardSessionMgr;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.cms.bridelin.impl.CdnVerificationAuthHandler;
import blackboard.cms.bridelin.security.WebAuthenticationFacade;
import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.qti.asi.AsiObject;
import blackboard.data.qti.asi.event.AsiObjectLifecycleEvent;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.role.impl.PortalRoleDbLoaderImpl;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.StandInHost;
import blackboard.platform.authentication.AuthenticationManager;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent.EventType;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionManagerServiceImpl;

import com.bridelin.bb.api.pluggable.PluginManager;
import com.bridelin.bb.api.storageServer.SigningContext;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The host's listeners and the storage server's plug-ins, each reached the way its caller reaches it. */
@Timeout(90)
class HostListenersAndStoragePlugInsTest
{
  static String uniq(String p)
  {
    // The nanosecond suffix keeps names apart across tests that share one store and database;
    // uniq("adm") gives "listeneradm" followed by the current nanoTime value.
    return "listener" + p + System.nanoTime();
  }

  static VirtualServer vs()
  {
    return BridelinData.getVirtualServer();
  }

  static FileSystemEntry find(String path)
  {
    return BridelinContextExecutor.execute(ctx -> FileSystem.findEntry(vs(), path, false, ctx), true);
  }

  static String read(String path)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The content is copied into the buffer inside the executor's context, and the bytes are
    // decoded as UTF-8 after the context has finished.
    BridelinContextExecutor.execute(ctx -> {
      ((FileSystemFile) FileSystem.findEntry(vs(), path, false, ctx)).getFileContent(out);
      return null;
    }, true);
    return out.toString(StandardCharsets.UTF_8);
  }

  static String property(String path, String name)
  {
    return BridelinContextExecutor.execute(ctx -> {
      // Definitions are looked up in the "blackboard.com" namespace; the result is null when there
      // is no such definition or the entry has no value for it.
      PropertyDefinition d = PropertyDefinitionManager.findPropertyDefinition("blackboard.com", name, ctx);
      Property p = d == null ? null : FileSystem.findEntry(vs(), path, false, ctx).getProperty(d, true, ctx);
      return p == null ? null : p.getValue();
    }, true);
  }

  /** A request as the host's servlet container hands it on: cookies, headers, attributes. */
  static HttpServletRequest request(String cookie, String method, String uri, Map<String, String> headers)
  {
    // One attribute map per proxy, so a value set during authentication can be read back from the
    // same request, as the basic-credentials check does.
    Map<String, Object> attrs = new HashMap<>();
    // Methods not listed answer null, so this fake only serves callers that use the listed
    // methods.
    return (HttpServletRequest) Proxy.newProxyInstance(HostListenersAndStoragePlugInsTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (px, m, a) -> switch (m.getName())
        {
          // A null cookie means no cookies at all, as for a client without a session; otherwise
          // there is one cookie under the session manager's cookie name.
          case "getCookies" -> cookie == null ? null : new Cookie[] { new Cookie(BbSessionManagerServiceImpl.SESSION_COOKIE_NAME, cookie) };
          case "getAttribute" -> attrs.get(a[0]);
          // setAttribute is void; the ternary stores the value and gives null on both branches, so
          // this arm still yields a switch value.
          case "setAttribute" -> attrs.put((String) a[0], a[1]) == null ? null : null;
          case "getHeader" -> headers.get(a[0]);
          case "getMethod" -> method;
          case "getRequestURI" -> uri;
          case "getServerName" -> "listener.invalid";
          // A proxy handler that returns null for an int or boolean method throws
          // NullPointerException, so hashCode and equals are answered by identity.
          case "hashCode" -> System.identityHashCode(px);
          case "equals" -> px == a[0];
          default -> null;
        });
  }

  static HttpServletResponse response(Map<String, Object> seen)
  {
    return (HttpServletResponse) Proxy.newProxyInstance(HostListenersAndStoragePlugInsTest.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (px, m, a) -> {
          if (a != null && a.length > 0)
          {
            // Records each call that has arguments: the key is the method name plus ":" and the
            // first argument when there are two or more, and the value is the last argument. For
            // example, setHeader("WWW-Authenticate", v) is stored under
            // "setHeader:WWW-Authenticate", and sendRedirect(url) under "sendRedirect". Calls with
            // no arguments are not recorded.
            seen.put(m.getName() + (a.length > 1 ? ":" + a[0] : ""), a[a.length - 1]);
          }
          return null;
        });
  }

  static PortalRole role() throws Exception
  {
    PortalRole role = new PortalRole();
    role.setRoleID(uniq("ROLE"));
    role.setRoleName("listener");
    // A fresh role is persisted so the test user can point at an existing role id.
    PortalRoleDbLoaderImpl.ROLES.persist(role);
    return role;
  }

  @Test
  void userLifecycleCreatesNothingUnlicensedThenMovesAndCleansUp() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    DocumentManagerEx dm = svc.getDocumentManagerEx();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    User u = new User();
    u.setUserName(uniq("life"));
    u.setPortalRoleId(role().getId());
    UserDbPersister.Default.getInstance().persist(u);
    // Without a licence the content system is off, so creating a user makes no home folder.
    assertFalse(dm.resourceExists("/users/" + u.getUserName()), "content system off without a licence: no home on create");

    String oldName = u.getUserName();
    // The home is made directly here, so the rename below has a folder to move.
    assertEquals("/users/" + oldName, BridelinUserDir.createUserDirectory(u));
    u.setUserName(uniq("renamed"));
    UserDbPersister.Default.getInstance().persist(u);
    String home = "/users/" + u.getUserName();
    // Persisting the renamed user moves the home: the old path is gone and the new one exists.
    assertFalse(dm.resourceExists("/users/" + oldName));
    assertTrue(dm.resourceExists(home));
    // A principal built from the reloaded user reports the new home path.
    assertEquals(home, BlackboardUser.buildBlackboardUser(UserDbLoader.Default.getInstance().loadById(u.getId())).getHomeDirectoryName());
    u.setGivenName("Same name");
    UserDbPersister.Default.getInstance().persist(u); // an update without a rename moves nothing
    assertTrue(dm.resourceExists(home));

    PrivateDocumentManager pdm = svc.getPrivateDocumentManager();
    String day = "/internal/sessionDebugLogs/" + uniq("day");
    // One debug-log folder is named by this user's external id and one by another id, so the
    // deletion below can show that only this user's folder goes.
    pdm.findOrCreateFolder(day + "/" + u.getId().getExternalString());
    pdm.findOrCreateFolder(day + "/_1_1");
    String pid = BlackboardUser.bbUserIdToBridelinPrincipalID(u.getId());
    // The principal must exist before the delete, or the cleanup checks below would prove nothing.
    assertNotNull(PrincipalManager.findUser(pid));
    UserDbPersister.Default.getInstance().deleteById(u.getId());
    assertFalse(pdm.resourceExists(day + "/" + u.getId().getExternalString()), "the user's debug logs go");
    assertTrue(pdm.resourceExists(day + "/_1_1"), "other users' debug logs stay");
    // Deleting the user marks the home with the orphaned-content property set to "true" instead of
    // removing the folder.
    assertEquals("true", property(home, PopulateOrphanedContentManager.ORPHANEDBYUSERPROPERTY));
    assertTrue(dm.resourceExists(home), "the folder is flagged, not deleted");
  }

  @Test
  void membershipOfTheSessionUserFlushesItsCachedPrincipal() throws Exception
  {
    HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    User m = HostExample.login(uniq("member"), User.SystemRole.NONE);
    User other = HostExample.login(uniq("other"), User.SystemRole.NONE);
    Course c = new Course();
    c.setCourseId(uniq("crs"));
    c.setTitle("listener");
    CourseDbPersister.Default.getInstance().persist(c);
    // A session for the member is created and its cookie placed on the host's request context, so
    // principals built for the member are cached in that session even though another user logged
    // in last.
    BbSession session = BbSessionManagerServiceFactory.getServiceImpl().createSession(m);
    String cookie = BbSessionManagerServiceFactory.getServiceImpl().getCookieValue(session);
    ContextManagerFactory.getInstance().setContext(request(cookie, "GET", "/", Map.of()));
    try
    {
      UserBase cached = BlackboardUser.buildBlackboardUser(m);
      assertSame(cached, BlackboardUser.buildBlackboardUser(m), "cached in the session");
      CourseMembership theirs = new CourseMembership();
      theirs.setCourseId(c.getId());
      theirs.setUserId(other.getId());
      CourseMembershipDbPersister.Default.getInstance().persist(theirs);
      // A membership for a different user must leave the cached principal in place.
      assertSame(cached, BlackboardUser.buildBlackboardUser(m), "another user's membership keeps the cache");
      CourseMembership mine = new CourseMembership();
      mine.setCourseId(c.getId());
      mine.setUserId(m.getId());
      mine.setRole(CourseMembership.Role.STUDENT);
      CourseMembershipDbPersister.Default.getInstance().persist(mine);
      // A new membership for the session's own user drops the cache, so a new principal is built.
      UserBase rebuilt = BlackboardUser.buildBlackboardUser(m);
      assertNotSame(cached, rebuilt);
      mine.setIsAvailable(false);
      CourseMembershipDbPersister.Default.getInstance().persist(mine);
      // Changing only availability keeps the principal; the role change below drops it again.
      assertSame(rebuilt, BlackboardUser.buildBlackboardUser(m), "an update without a role change keeps it");
      mine.setRole(CourseMembership.Role.INSTRUCTOR);
      CourseMembershipDbPersister.Default.getInstance().persist(mine);
      assertNotSame(rebuilt, BlackboardUser.buildBlackboardUser(m));
    }
    finally
    {
      // Releases the context set before the try, even when an assertion fails.
      ContextManagerFactory.getInstance().releaseContext();
    }
  }

  @Test
  void deletingAnAssessmentObjectUnlinksOnlyItsFiles() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    Course c = new Course();
    c.setCourseId(uniq("asi"));
    c.setTitle("listener");
    CourseDbPersister.Default.getInstance().persist(c);
    String dir = "/institution/" + uniq("asi");
    // "/institution/" is 13 characters, so substring(13) leaves just the new folder's name.
    svc.getDocumentManagerEx().createFolder("/institution", dir.substring(13));
    ResourceLinkManager rl = svc.getResourceLinkManager();
    Id gone = Id.generateId(AsiObject.DATA_TYPE, "_" + (System.nanoTime() % 100000) + "_1");
    // The second id's number is offset by 100000 from a later nanoTime, so the two parent ids come
    // out different.
    Id kept = Id.generateId(AsiObject.DATA_TYPE, "_" + (System.nanoTime() % 100000 + 100000) + "_1");
    for (String n : new String[] { "a.txt", "b.txt" })
    {
      // Rename handling means an existing name gets a new one instead of an error.
      svc.getDocumentManagerEx().createFile(dir, n, new ByteArrayInputStream(n.getBytes()), DuplicateFileHandling.Rename);
    }
    rl.registerResourceLink(c.getId(), gone, dir + "/a.txt");
    rl.registerResourceLink(c.getId(), kept, dir + "/b.txt");
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    // An UPDATE event leaves the links alone, so only the DELETE that follows can account for the
    // unlink.
    StandInHost.fireAsiObjectLifecycleEvent(new AsiObjectLifecycleEvent(EventType.UPDATE, c.getId(), gone));
    assertEquals(1, dao.loadByCourseIdAndParentId(c.getId(), gone).size(), "only deletion unlinks");
    StandInHost.fireAsiObjectLifecycleEvent(new AsiObjectLifecycleEvent(EventType.DELETE, c.getId(), gone));
    assertEquals(0, dao.loadByCourseIdAndParentId(c.getId(), gone).size());
    // The other assessment object's link and file stay linked after the delete.
    assertEquals(1, dao.loadByCourseIdAndParentId(c.getId(), kept).size());
    assertFalse(rl.isLinked(dir + "/a.txt"));
    assertTrue(rl.isLinked(dir + "/b.txt"));
  }

  @Test
  void webdavEntriesInheritTheFolderVersioning() throws Exception
  {
    ContentSystemServiceEx svc = HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    String name = uniq("dav");
    svc.getDocumentManagerEx().createFolder("/institution", name);
    String dir = "/institution/" + name;
    BridelinContextExecutor.execute(ctx -> {
      // What the folder settings page stores on a folder.
      for (String p : new String[] { "versioning_allfiles_or_allfilesrecursive", "tracking_allfiles_or_allfilesrecursive" })
      {
        if (PropertyDefinitionManager.findPropertyDefinition("blackboard.com", p, ctx) == null)
        {
          // The definition is created only when missing, so repeated runs against the same store
          // do not create it twice.
          PropertyDefinitionManager.createPropertyDefinitionSafe("blackboard.com", p, 1, false, true, true, false, false, false, p);
        }
      }
      // Stores the option that the files and the subfolder created below are checked against.
      FileSystem.findEntry(vs(), dir, false, ctx).addProperty(
          PropertyDefinitionManager.findPropertyDefinition("blackboard.com", "versioning_allfiles_or_allfilesrecursive", ctx),
          VersioningOption.allFilesInFolderAndSubfolders.toString(), false, ctx);
      ctx.commitContext();
      byte[] x = "x".getBytes();
      // The creations made with 12 are the ones the assertions below treat as WebDAV; the file
      // made with 0 must stay unversioned.
      FileSystem.createFile(new CreateFileData(vs(), dir, "dav.txt", "text/plain", "NO_USER@PUBLIC", null), x, 12, ctx);
      FileSystem.createFile(new CreateFileData(vs(), dir, "web.txt", "text/plain", "NO_USER@PUBLIC", null), x, 0, ctx);
      FileSystem.createDirectory(new CreateDirectoryData(vs(), dir, "sub", "NO_USER@PUBLIC"), 12, ctx);
      return null;
    }, true);
    assertTrue(((FileSystemFile) find(dir + "/dav.txt")).isRevisionable(), "WebDAV file inherits versioning");
    assertFalse(((FileSystemFile) find(dir + "/web.txt")).isRevisionable(), "other creations are left alone");
    // The subfolder gets the parent's versioning value copied onto it as its own property.
    assertEquals(VersioningOption.allFilesInFolderAndSubfolders.toString(), property(dir + "/sub", "versioning_allfiles_or_allfilesrecursive"));
  }

  /** The storage server's context for a request, made while the host's context for that request is set. */
  static BridelinServletContext storageContext(HttpServletRequest req, HttpServletResponse res) throws Exception
  {
    // Drops the thread's cached storage context so a new one is built from this request, and sets
    // the host's context first because the storage context is made while it is set.
    BridelinContextUtil.removeCachedBridelinContext();
    ContextManagerFactory.getInstance().setContext(req);
    return BridelinContextUtil.getBridelinServletContext(req, res, new Properties());
  }

  @Test
  void storageRequestsFindTheirUserThroughTheSessionManager() throws Exception
  {
    HostExample.start();
    User u = HostExample.login(uniq("web"), User.SystemRole.NONE);
    String pid = BlackboardUser.bbUserIdToBridelinPrincipalID(u.getId());
    BbSessionManagerServiceImpl sessions = BbSessionManagerServiceFactory.getServiceImpl();
    AuthenticationManager.Factory.getInstance().setPassword(u.getUserName(), "listener-pw");
    // Basic credentials are "user:password" encoded in Base64; the bad header differs only in the
    // password.
    String good = "Basic " + Base64.getEncoder().encodeToString((u.getUserName() + ":listener-pw").getBytes());
    String bad = "Basic " + Base64.getEncoder().encodeToString((u.getUserName() + ":wrong").getBytes());
    Map<String, Object> seen = new HashMap<>();
    BlackboardSessionMgr mgr = new BlackboardSessionMgr();
    try
    {
      // Logged in through the host's session; a WebDAV client with right and wrong basic credentials.
      String cookie = sessions.getCookieValue(sessions.createSession(u));
      assertEquals(pid, storageContext(request(cookie, "GET", "/bbcswebdav/users", Map.of()), null).getContextUser().getPrincipalID());
      HttpServletRequest basic = request(null, "PROPFIND", "/bbcswebdav/users", Map.of("Authorization", good));
      assertEquals(pid, storageContext(basic, null).getContextUser().getPrincipalID());
      // A successful basic login leaves the provider session on the request's attributes.
      assertNotNull(basic.getAttribute(WebAuthenticationFacade.PROVIDER_SESSION_KEY));
      BridelinServletContext anon = storageContext(request(null, "PROPFIND", "/bbcswebdav/users", Map.of("Authorization", bad)), response(seen));
      // A wrong password does not fail the call; the request goes on as the unauthenticated
      // principal.
      assertEquals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID, anon.getContextUser().getPrincipalID());
      assertEquals(HttpServletResponse.SC_UNAUTHORIZED, mgr.generateHttpLoginResponse(anon));
      // The challenge header carries the server name the fake request reports.
      assertTrue(String.valueOf(seen.get("setHeader:WWW-Authenticate")).contains("listener.invalid"), seen.toString());
      BridelinServletContext get = storageContext(request(null, "GET", "/bbcswebdav/internal/x.txt", Map.of()), response(seen));
      // A GET without credentials is redirected to the login page instead of being challenged;
      // seen keeps both responses' entries under different keys.
      assertEquals(HttpServletResponse.SC_MOVED_TEMPORARILY, mgr.generateHttpLoginResponse(get));
      assertTrue(String.valueOf(seen.get("sendRedirect")).startsWith("/webapps/login/"), seen.toString());

      // Login: a session for the user, none for Apple's WebDAV client.
      UserBase principal = BlackboardUser.buildBlackboardUser(u);
      // The returned id works as a session cookie: the session found through it is authenticated
      // for the same user.
      String sid = mgr.createSession(principal, request(null, "PROPFIND", "/bbcswebdav/users", Map.of("User-Agent", "Mozilla/5.0")));
      BbSession s = sessions.getSession(request(sid, "GET", "/", Map.of()));
      assertTrue(s.isAuthenticated());
      assertEquals(u.getId(), s.getUserId());
      assertNull(mgr.createSession(principal, request(null, "PROPFIND", "/", Map.of("User-Agent", "WebDAVFS/3.0.0 (03008000) Darwin/9.8.0"))));
      // A request with no cookie has no session id.
      assertNull(mgr.getSessionID(request(null, "GET", "/", Map.of())));
    }
    finally
    {
      BridelinContextUtil.removeCachedBridelinContext();
      // One release for each storageContext call above, four in all, each of which set a host
      // context.
      for (int i = 0; i < 4; i++)
      {
        ContextManagerFactory.getInstance().releaseContext();
      }
    }
  }

  @Test
  void uploadedHtmlIsFilteredByTheVirusScanner() throws Exception
  {
    HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    String dir = "/institution/" + uniq("xss");
    // The folder is made by the administrator, and files in it are owned by a plain user made
    // afterwards.
    BridelinContextExecutor.execute(ctx -> FileSystem.createDirectory(new CreateDirectoryData(vs(), "/institution", dir.substring(13), "NO_USER@PUBLIC"), ctx), true);
    User plain = HostExample.login(uniq("plain"), User.SystemRole.NONE);
    String owner = BlackboardUser.bbUserIdToBridelinPrincipalID(plain.getId());
    String html = "<p>hi</p><script>alert(1)</script>";
    BridelinContextExecutor.execute(ctx -> {
      for (String n : new String[] { "a.html", "b.txt" })
      {
        FileSystem.createFile(new CreateFileData(vs(), dir, n, n.endsWith("html") ? "text/html" : "text/plain", owner,
            new ByteArrayInputStream(html.getBytes())), ctx);
      }
      return null;
    }, true);
    String fixed = read(dir + "/a.html");
    assertFalse(fixed.contains("<script"), fixed);
    assertTrue(fixed.contains("<p>hi</p>"), fixed);
    // The plain user's text file is cut down to the paragraph as well, so filtering does not
    // depend on the MIME type.
    assertEquals("<p>hi</p>", read(dir + "/b.txt"), "an untrusted editor's upload is filtered whatever its type");

    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    // Calling start() again gives the service, here used to reach the private manager as the
    // administrator.
    PrivateDocumentManager pdm = HostExample.start().getPrivateDocumentManager();
    String snippet = "/internal/" + uniq("xss") + "/snippet.txt";
    pdm.createFile(snippet, new ByteArrayInputStream("<p>ok</p><script>alert(1)</script>".getBytes()), DuplicateFileHandling.ThrowError);
    // The filter reports true and rewrites the stored file, so a later read returns only the safe
    // part.
    assertTrue(pdm.xssFilterFile(snippet));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pdm.writeToOutputStream(snippet, out);
    assertEquals("<p>ok</p>", out.toString());
  }

  @Test
  void cdnSignerIsRegisteredAndTheVerificationFileIsOpenToAll() throws Exception
  {
    HostExample.start();
    // With the default configuration the signer returns null instead of signed headers.
    assertNull(PluginManager.getInstance().getS3Signer().signUrl(null, "a/b", 100L, null), "CDN off in this configuration");
    CdnVerificationAuthHandler auth = new CdnVerificationAuthHandler();
    assertTrue(auth.handlesRequest("/internal/verification/cdnTestDoNotDelete.txt"));
    assertTrue(auth.isAuthorized("/internal/verification/cdnTestDoNotDelete.txt"));
    // Only the exact verification path is handled; another file in the folder, the same name one
    // level deeper, and the same name elsewhere are not.
    for (String p : List.of("/internal/verification/other.txt", "/internal/verification/x/cdnTestDoNotDelete.txt",
        "/users/cdnTestDoNotDelete.txt"))
    {
      assertFalse(auth.handlesRequest(p), p);
    }
  }

  /**
   * JUnit gives each test a fresh directory, used here as the child JVM's bb.home.
   */
  @TempDir
  Path home;

  /** The CDN signer in a host configured for the CDN: a process of its own, as the configuration is read once at boot. */
  @Test
  void signedHeadersAndRedirectWithTheCdnConfigured() throws Exception
  {
    // The configuration enables the CDN and sets its secret, host and client id.
    Files.writeString(home.resolve("bb-config.properties"), "bbconfig.cdn.bridelin.enabled=true\n"
        + "bbconfig.appserver.bridelin.bb.cdn.secret=listener-secret\nbbconfig.appserver.bridelin.bb.cdn.host=cdn.listener.invalid\n"
        + "bbconfig.license.client.id=listener-client\n");
    // The child runs on the same java binary and classpath; its stderr goes to err.txt, which
    // becomes the failure message if the exit code is not 0.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dbb.home=" + home,
        "-cp", System.getProperty("java.class.path"), CdnRun.class.getName())
        .redirectError(home.resolve("err.txt").toFile()).start();
    // Standard output is read to the end before waitFor, so the child cannot block writing to a
    // full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), Files.readString(home.resolve("err.txt")));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("listener-secret".getBytes(), "HmacSHA256"));
    // Rebuilds the expected signature as HMAC-SHA256 with the configured secret over
    // "clientId=…&expiration=100&key=a/b", then Base64-encodes it.
    String sig = Base64.getEncoder().encodeToString(mac.doFinal("clientId=listener-client&expiration=100&key=a/b".getBytes()));
    assertTrue(out.contains("X-Blackboard-Signature=" + sig), out);
    assertTrue(out.contains("X-Blackboard-Client-Id=listener-client"), out);
    assertTrue(out.contains("X-Blackboard-Expiration=100"), out);
    // The disabling signing context makes signUrl return null even though the CDN is configured.
    assertTrue(out.contains("disabled=null"), out);
    // The redirect swaps the bucket host for the CDN host and keeps scheme, port, path and query.
    assertTrue(out.contains("redirect=https://cdn.listener.invalid:8443/a/b?x=1"), out);
  }

  /** The storage server's side of the signer, run in the configured host. */
  public static final class CdnRun
  {
    public static void main(String[] args) throws Exception
    {
      HostExample.start();
      var signer = PluginManager.getInstance().getS3Signer();
      // A TreeMap prints the headers as sorted key=value pairs, which is the format the parent
      // searches the output for.
      System.out.println(new java.util.TreeMap<>(signer.signUrl(null, "a/b", 100L, null)));
      System.out.println("disabled=" + signer.signUrl(null, "a/b", 100L, new SigningContext("bb:disable_signer")));
      System.out.println("redirect=" + signer.redirectUrl(null, new URL("https://bucket.s3.invalid:8443/a/b?x=1")));
      // Exits explicitly with 0, the status the parent asserts, rather than waiting for the JVM to
      // end by itself.
      System.exit(0);
    }
  }
}
