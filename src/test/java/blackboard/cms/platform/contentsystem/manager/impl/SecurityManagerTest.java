/*
 * Tests the content system's security layer against an in-process host: the security manager, the
 * AccessControl helpers and PermissionUtil. Each test builds a fresh World, then changes grants,
 * ownership or the acting user and asserts what the checks answer. Checks that take a principal id
 * go by that id alone. Checks that take no user (isOwner, canUserRead, canUserModify,
 * assertDocumentIsEditable, PermissionUtil) go by the context that actAs installs, so each such
 * check must come after the actAs that picks its user. Names come from uniq, so repeated runs
 * against one store use their own users, courses and permission names.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.apis.AccessControl;
import blackboard.cms.apis.AccessControlException;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.util.PermissionUtil;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.manager.SecurityManager.PermissionType;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.filesystem.FileSystemException;
import host.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Permission API and folders, grants and ownership, checks and the trusted course context. */
@Timeout(60)
class SecurityManagerTest
{
  /**
   * Shared by every call to uniq, so two names made with the same nanosecond remainder still get
   * different suffixes.
   */
  private static final AtomicInteger SEQ = new AtomicInteger();

  static String uniq(String p)
  {
    // Joins the prefix, the last six decimal digits of System.nanoTime and the next counter value,
    // for example "security" + "u" + 123456 + 7 gives "securityu1234567".
    return "security" + p + System.nanoTime() % 1000000 + SEQ.incrementAndGet();
  }

  /**
   * Persists an available course whose course id and title are both the given id. The returned
   * object's getId is what actAs passes as the course context.
   */
  static Course course(String id) throws Exception
  {
    Course c = new Course();
    c.setCourseId(id);
    c.setTitle(id);
    c.setIsAvailable(true);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  /**
   * Installs a server context for user u, with course c, or no course when c is null; the other
   * context arguments are null.
   */
  static void actAs(User u, Course c)
  {
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(null, null, u.getId(), c == null ? null : c.getId(), null);
  }

  /**
   * Gives the principal id string that principalIdHasPermissions and updateAccessControl are keyed
   * by, derived from the platform user id.
   */
  static String pid(User u) throws PersistenceException
  {
    return BlackboardUser.bbUserIdToBridelinPrincipalID(u.getId());
  }

  /**
   * Writes a two-byte file containing "hi". With Rename, a clash with an existing name gives a
   * renamed file instead of an error.
   */
  static Resource file(DocumentManagerEx dm, String dir, String name) throws Exception
  {
    return dm.createFile(dir, name, new ByteArrayInputStream("hi".getBytes()), DuplicateFileHandling.Rename);
  }

  /** Setup shared by the tests: an administrator, two plain users, a course home with sub/a.txt and b.txt. */
  static final class World
  {
    /**
     * Fields initialise in declaration order and each uses earlier ones: svc before dm and sm,
     * course before home, home before sub, and sub before a.
     */
    final ContentSystemServiceEx svc = HostExample.start();
    final DocumentManagerEx dm = svc.getDocumentManagerEx();
    final SecurityManagerEx sm = svc.getSecurityManagerEx();
    /**
     * u1 and u2 have no system role; the first assertion in grantRevokePurgeAndOwn shows u1 starts
     * without read access to the course files.
     */
    final User u1 = HostExample.login(uniq("u"), User.SystemRole.NONE);
    final User u2 = HostExample.login(uniq("u"), User.SystemRole.NONE);
    final User admin = HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    final Course course = course(uniq("C"));
    final String home = dm.findOrCreateCourseHomeDirectory(course).getLocation();
    /**
     * a sits inside sub, one level below home, so a grant made on home that reaches a shows the
     * grant spreading downward; b is a direct child of home.
     */
    final Resource sub = dm.createFolder(home, "sub");
    final Resource a = file(dm, home + "/sub", "a.txt");
    final Resource b = file(dm, home, "b.txt");

    /**
     * Empty on purpose; it declares Exception only because the field initialisers call methods
     * that throw checked exceptions.
     */
    World() throws Exception
    {
    }

    /**
     * Asks by principal id at the resource's location, so the answer does not depend on which user
     * actAs last installed.
     */
    boolean has(User u, Resource r, PermissionType... p) throws Exception
    {
      return sm.principalIdHasPermissions(pid(u), r.getLocation(), p);
    }
  }

  @Test
  void grantRevokePurgeAndOwn() throws Exception
  {
    World w = new World();
    assertFalse(w.has(w.u1, w.a, PermissionType.Readable));
    // The true flag makes the grant on home reach a.txt inside sub; Deletable was never granted,
    // and u2 gets nothing from u1's grant.
    w.sm.grantPermissions(w.home, w.u1, true, PermissionType.Readable, PermissionType.Writeable);
    assertTrue(w.has(w.u1, w.a, PermissionType.Readable, PermissionType.Writeable));
    assertFalse(w.has(w.u1, w.a, PermissionType.Deletable));
    assertFalse(w.has(w.u2, w.a, PermissionType.Readable));
    // Only Writeable is revoked; the Readable entry from the same grant survives.
    w.sm.revokePermissions(w.home, w.u1, true, PermissionType.Writeable);
    assertTrue(w.has(w.u1, w.a, PermissionType.Readable));
    assertFalse(w.has(w.u1, w.a, PermissionType.Writeable));
    // Purging drops every remaining entry of u1 under home, so the Readable that survived the
    // revoke goes too.
    w.sm.purgePermissions(w.home, w.u1, true);
    assertFalse(w.has(w.u1, w.a, PermissionType.Readable));
    // The four flags after the principal id set access on b; with the first two true, u2 becomes
    // able to read and write b.
    w.sm.updateAccessControl(w.b.getLocation(), pid(w.u2), true, true, false, false);
    assertTrue(w.has(w.u2, w.b, PermissionType.Readable, PermissionType.Writeable));
    // This overload has no recursion flag; a location that does not exist makes it throw
    // PersistenceException.
    assertThrows(PersistenceException.class, () -> w.sm.grantPermissions(w.home + "/nope", w.u1, PermissionType.Readable));

    // Ownership of home and everything below moves to u1. isOwner and canUserModify read the
    // acting user, hence the actAs that follows.
    w.sm.changeOwnership(w.home, w.u1.getId(), true);
    actAs(w.u1, null);
    assertTrue(w.sm.isOwner(w.dm.loadResource(w.a.getLocation())));
    assertTrue(w.sm.canUserModify(w.b));
    // A read grant does not make u2 an owner; that is checked only after the context switches to
    // u2.
    w.sm.grantPermissions(w.a.getLocation(), w.u2, PermissionType.Readable);
    actAs(w.u2, null);
    assertFalse(w.sm.isOwner(w.dm.loadResource(w.a.getLocation())));
  }

  @Test
  void grantReadForTargetCourseUsers() throws Exception
  {
    World w = new World();
    Course target = course(uniq("T"));
    Content content = new Content();
    ContentFile cf = new ContentFile();
    // cf points at b through its WebDAV URL, while plain is a bare file name with no URL; both go
    // into the content's file list.
    cf.setName(w.svc.getNavigationManager().getWebDAVUrl(w.b.getLocation()));
    ContentFile plain = new ContentFile();
    plain.setName("notes.txt");
    content.setContentFiles(List.of(plain, cf));
    // Read access for the target course is checked through this course group principal id.
    String group = blackboard.cms.bridelin.impl.BlackboardCourseGroup.toBridelinGroupPrincipalID(target.getCourseId());
    assertFalse(w.sm.principalIdHasPermissions(group, w.b.getLocation(), PermissionType.Readable));
    // Only b, which the content references, becomes readable by the group; a, not referenced,
    // stays unreadable.
    w.sm.grantReadForTargetCourseUsers(content, target);
    assertTrue(w.sm.principalIdHasPermissions(group, w.b.getLocation(), PermissionType.Readable));
    assertFalse(w.sm.principalIdHasPermissions(group, w.a.getLocation(), PermissionType.Readable));
  }

  @Test
  void checksAndTrustedCourseContext() throws Exception
  {
    World w = new World();
    actAs(w.u1, null);
    // With no grant, u1 can neither read b nor pass the editable assertion, which throws
    // FileSystemException.
    assertFalse(w.sm.canUserRead(w.b.getLocation()));
    assertThrows(FileSystemException.class, () -> w.sm.assertDocumentIsEditable(w.b.getLocation()));
    assertFalse(w.sm.isTrustedCourseFilesContext(w.b.getLocation()));
    // Marks the course's files as the context that isTrustedCourseFilesContext reports true for.
    // The home itself matches, but a sibling path made by appending "2" to the home's text does
    // not, so the match is not a plain string prefix.
    w.sm.setTrustedCourseFilesContext(w.course);
    assertTrue(w.sm.isTrustedCourseFilesContext(w.b.getLocation()));
    assertTrue(w.sm.isTrustedCourseFilesContext(w.home));
    assertFalse(w.sm.isTrustedCourseFilesContext(w.home + "2/b.txt"));
    // Inside that context u1 reads and edits b with no grant of its own.
    assertTrue(w.sm.canUserRead(w.b.getLocation()));
    w.sm.assertDocumentIsEditable(w.b.getLocation());
    // Cleared here, so the public-read checks below run without the course files context.
    w.sm.setTrustedCourseFilesContext(null);
    actAs(w.admin, null);
    assertFalse(w.sm.isPubliclyReadable(w.b.getLocation()));
    // A read entry for the ALL_PRINCIPALS@PUBLIC principal is what turns isPubliclyReadable on.
    // That lets u1 read b, but not modify it.
    w.sm.updateAccessControl(w.b.getLocation(), "ALL_PRINCIPALS@PUBLIC", true, false, false, false);
    assertTrue(w.sm.isPubliclyReadable(w.b.getLocation()));
    actAs(w.u1, null);
    assertTrue(w.sm.canUserRead(w.b.getLocation()));
    assertFalse(w.sm.canUserModify(w.b));
  }

  @Test
  void quotaForCourseCopyFromCourseWithoutFolder() throws Exception
  {
    World w = new World();
    // This course never had its home directory created.
    Course noFolder = course(uniq("N"));
    w.sm.setDirectoryQuota(w.course, 5000L);
    // After a quota of 5000 is set on one course, the copy quota is 5000 whichever of the two
    // courses is passed first.
    assertEquals(5000L, w.sm.getQuotaForCourseCopy(w.course, noFolder));
    assertEquals(5000L, w.sm.getQuotaForCourseCopy(noFolder, w.course));
  }

  @Test
  void accessControlLists() throws Exception
  {
    World w = new World();
    // This form takes a user name rather than a principal id; read-only access on sub reaches a
    // inside it.
    AccessControl.updateAccessControlForUser(w.sub.getLocation(), w.u1.getUserName(), true, false, false, false);
    assertTrue(w.has(w.u1, w.a, PermissionType.Readable));
    assertFalse(w.has(w.u1, w.a, PermissionType.Writeable));
    // An unknown user name is refused with a message containing "does not exist".
    AccessControlException e = assertThrows(AccessControlException.class,
        () -> AccessControl.updateAccessControlForUser(w.sub.getLocation(), uniq("nobody"), true, false, false, false));
    assertTrue(e.getMessage().contains("does not exist"));

    // the list forms: only what the original user may manage is changed
    List<String> links = List.of(w.b.getLocation(), w.sub.getLocation());
    // While u1 does not own b or sub, the call acting for u1 changes nothing for u2 and raises no
    // error.
    AccessControl.updateAccessControlForUsers(w.u1, links, List.of(w.u2.getUserName()), true, true, false, false);
    assertFalse(w.has(w.u2, w.b, PermissionType.Readable));
    w.sm.changeOwnership(w.home, w.u1.getId(), true);
    // Once u1 owns home, the same call gives u2 read and write on b and read on the folder sub.
    AccessControl.updateAccessControlForUsers(w.u1, links, List.of(w.u2.getUserName()), true, true, false, false);
    assertTrue(w.has(w.u2, w.b, PermissionType.Readable, PermissionType.Writeable));
    assertTrue(w.has(w.u2, w.sub, PermissionType.Readable));
    AccessControl.updateAccessControlForPublic(w.u1, List.of(w.b.getLocation()), true, false, false, false);
    assertTrue(w.sm.isPubliclyReadable(w.b.getLocation()));
    // An unknown location in the list is refused with AccessControlException, unlike the security
    // manager's own grant, which throws PersistenceException.
    assertThrows(AccessControlException.class,
        () -> AccessControl.updateAccessControlForUsers(w.u1, List.of(w.home + "/nope"), List.of(w.u2.getUserName()), true, false, false, false));

    // Removal takes principal ids, so the public principal and u2 lose their entries in one call.
    AccessControl.removeAccessPermissions(w.b.getLocation(), List.of("ALL_PRINCIPALS@PUBLIC", pid(w.u2)));
    assertFalse(w.sm.isPubliclyReadable(w.b.getLocation()));
    assertFalse(w.has(w.u2, w.b, PermissionType.Readable));
    // An unknown course id is refused with AccessControlException.
    assertThrows(AccessControlException.class,
        () -> AccessControl.updateAccessControlForCourse(w.b.getLocation(), uniq("nocourse"), true, false, false, false));
  }

  @Test
  void permissionFolders() throws Exception
  {
    World w = new World();
    String name = uniq("perm");
    // For a fresh name, hasPermission answers true and the principal listing is empty.
    assertTrue(PermissionUtil.hasPermission(name));
    assertTrue(PermissionUtil.getPrincipalListing(name).isEmpty());
    // Once u1 is listed, u2 is refused, while u1 passes assertPermission without an exception.
    PermissionUtil.addPermissions(name, List.of(pid(w.u1)));
    assertTrue(PermissionUtil.getPrincipalListing(name).containsKey(pid(w.u1)));
    actAs(w.u2, null);
    assertFalse(PermissionUtil.hasPermission(name));
    actAs(w.u1, null);
    PermissionUtil.assertPermission(name);
    // Removing u1 does not bring back the open answer seen for the fresh name: u1 is now refused.
    PermissionUtil.removePermissions(name, List.of(pid(w.u1)));
    assertFalse(PermissionUtil.hasPermission(name));
    assertFalse(PermissionUtil.getPrincipalListing(name).containsKey(pid(w.u1)));
  }
}
