/*
 * Checks how users and course groups become principal ids, how those ids are parsed back, how
 * display names and e-mail addresses are derived from them, and how a user's home folder is
 * created in the file store. Each test first starts the host and logs in a fresh system
 * administrator, and the later persist and lookup calls run against that running host. The static
 * helpers persist a user, a course or an enrolment through the default persisters. uniq gives each
 * name a nanosecond suffix so that names differ from run to run.
 */
package blackboard.cms.bridelin.impl;

import static org.junit.jupiter.api.Assertions.*;

import blackboard.platform.intl.BbLocale;
import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.bridelin.BridelinContextExecutor;
import blackboard.cms.bridelin.impl.BlackboardCourseGroupGroup;
import blackboard.cms.bridelin.impl.BlackboardCourseRoleGroup;
import blackboard.cms.bridelin.impl.BlackboardPrincipalMgr;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.cms.util.BbPrincipalUtil;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.role.impl.PortalRoleDbLoaderImpl;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;

import host.HostExample;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Users and course groups as principals, their names and e-mails, and user home folders. */
@Timeout(60)
class PrincipalTest
{
  /**
   * Appends the current nanoTime to a fixed prefix and the given tag, so "adm" gives principaladm
   * followed by the timer value; the result is used as user name, course id and role id
   * throughout.
   */
  static String uniq(String p)
  {
    return "principal" + p + System.nanoTime();
  }

  /**
   * The given name is built from the length of the user name, so a 20-character name gives
   * Given20, and the family name is always Family, which the display-name test looks for; email
   * and portalRole may be null, as several callers pass.
   */
  static User user(String name, String email, Id portalRole) throws Exception
  {
    User u = new User();
    u.setUserName(name);
    u.setGivenName("Given" + name.length());
    u.setFamilyName("Family");
    u.setEmailAddress(email);
    u.setSystemRole(User.SystemRole.NONE);
    u.setPortalRoleId(portalRole);
    UserDbPersister.Default.getInstance().persist(u);
    return u;
  }

  /**
   * Persists an available membership of the user in the course with the given role; the e-mail
   * lookups for course groups read these memberships.
   */
  static void enrol(Course c, User u, CourseMembership.Role role) throws Exception
  {
    CourseMembership m = new CourseMembership();
    m.setCourseId(c.getId());
    m.setUserId(u.getId());
    m.setRole(role);
    m.setIsAvailable(true);
    CourseMembershipDbPersister.Default.getInstance().persist(m);
  }

  /**
   * The course id may contain colons, as the first test relies on; the title is derived from the
   * id.
   */
  static Course course(String id) throws Exception
  {
    Course c = new Course();
    c.setCourseId(id);
    c.setTitle("Title " + id);
    c.setIsAvailable(true);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  @Test
  void usersAndCourseGroupsBecomePrincipals() throws Exception
  {
    HostExample.start();
    User admin = HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    UserBase p = BlackboardUser.buildBlackboardUser(admin);
    // A user principal id is BB:U: followed by the external form of the user's id, and the home
    // folder name is /users/ plus the user name.
    assertEquals("BB:U:" + admin.getId().toExternalString(), p.getPrincipalID());
    assertEquals("/users/" + admin.getUserName(), p.getHomeDirectoryName());
    assertTrue(Arrays.asList(p.getGroupMembership()).contains("G:SR:SYSTEM_ADMIN"));
    // A null user yields the guest principal rather than an exception.
    assertEquals("BB:U:guest", BlackboardUser.buildBlackboardUser(null).getPrincipalID());

    User off = user(uniq("off"), null, null);
    // Persisting again after clearing availability stores the user as unavailable, which leaves it
    // with no group memberships, not even its system-role group.
    off.setIsAvailable(false);
    UserDbPersister.Default.getInstance().persist(off);
    assertEquals(0, BlackboardUser.buildBlackboardUser(off).getGroupMembership().length, "unavailable user has no groups");

    // Id to principal id and back must give the same id, while an id with only the U: prefix is
    // not read as a user id and a system-role group id yields no user.
    assertEquals(admin.getId(), BlackboardUser.bridelinUserPrincipalIDToId(BlackboardUser.bbUserIdToBridelinPrincipalID(admin.getId())));
    assertNull(BlackboardUser.bridelinUserPrincipalIDToId("U:" + admin.getUserName()), "old-style ids are no user id");
    assertNull(BlackboardUser.getBbUserFromPrincipalId("G:SR:NONE"));

    Course c = course(uniq("crs:x"));
    // The course id here contains a colon, yet parsing the role principal id must still return the
    // whole course id after the G:CR: prefix.
    String rolePid = BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(c.getCourseId(), CourseMembership.Role.STUDENT);
    assertEquals(rolePid, BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(c, CourseMembership.Role.STUDENT).getPrincipalID());
    assertTrue(rolePid.startsWith("G:CR:" + c.getCourseId() + ":"));
    assertEquals(c.getCourseId(), BlackboardCourseRoleGroup.bridelinGroupPrincipalIDToBBCourseIDString(rolePid), "course ids may hold colons");
    // Resolving the role principal id gives back a course-role group that carries the student
    // role.
    GroupBase rg = BlackboardPrincipalMgr.groupBaseFromPrincipalId(rolePid);
    assertInstanceOf(BlackboardCourseRoleGroup.class, rg);
    assertEquals(CourseMembership.Role.STUDENT, ((BlackboardCourseRoleGroup) rg).getRole());

    // The group is persisted under the course, so its principal id can be built from the course id
    // and the group's external id, and parsed back to the same id.
    Group g = new Group();
    g.setCourseId(c.getId());
    g.setTitle("team");
    GroupDbPersister.Default.getInstance().persist(g);
    BlackboardCourseGroupGroup gg = BlackboardCourseGroupGroup.buildBlackboardCourseGroupGroup(c, g);
    assertEquals("G:CGG:" + c.getCourseId() + ":" + g.getId().toExternalString(), gg.getPrincipalID());
    assertEquals(g.getId(), BlackboardCourseGroupGroup.bridelinGroupPrincipalIDToBBCourseGroupId(gg.getPrincipalID()));
    assertInstanceOf(BlackboardCourseGroupGroup.class, BlackboardPrincipalMgr.groupBaseFromPrincipalId(gg.getPrincipalID()));
    // A null course and an id naming a course that does not exist both yield null rather than an
    // exception.
    assertNull(BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(null, CourseMembership.Role.STUDENT));
    assertNull(BlackboardPrincipalMgr.groupBaseFromPrincipalId("G:CR:" + uniq("nosuchcourse") + ":STUDENT"));
  }

  @Test
  void displayNamesLabelsAndEmails() throws Exception
  {
    HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    Course c = course(uniq("mail"));
    // Two students and one instructor are enrolled, so the group e-mail lookups below have known
    // counts.
    User s1 = user(uniq("s1"), "s1@principal.invalid", null);
    User s2 = user(uniq("s2"), "s2@principal.invalid", null);
    User ins = user(uniq("in"), "in@principal.invalid", null);
    enrol(c, s1, CourseMembership.Role.STUDENT);
    enrol(c, s2, CourseMembership.Role.STUDENT);
    enrol(c, ins, CourseMembership.Role.INSTRUCTOR);
    String pid = BlackboardUser.bbUserIdToBridelinPrincipalID(s1.getId());

    // Without a format the display name is the user name; with the SHORT name format it is built
    // from the stored names, so it contains Family.
    assertEquals(s1.getUserName(), BbPrincipalUtil.getPrincipalDisplayName(pid));
    String formatted = BbPrincipalUtil.getPrincipalDisplayName(pid, BbLocale.Name.SHORT);
    assertTrue(formatted.contains("Family"), formatted);
    assertEquals(s1.getId(), BbPrincipalUtil.getBbUserId(pid));
    assertEquals("s1@principal.invalid", BbPrincipalUtil.getEmailAddressFromPrincipalId(pid));

    // A deleted-principal prefix, an id with an @ that is no user, and a system principal must get
    // three different display names; distinct() counts 3 only if no two of them coincide.
    String deleted = BbPrincipalUtil.getPrincipalDisplayName(BbPrincipalUtil.DELETED_PRINCIPAL_PREFIX + pid);
    String external = BbPrincipalUtil.getPrincipalDisplayName("someone@elsewhere");
    String system = BbPrincipalUtil.getPrincipalDisplayName("AUTHENTICATED@PUBLIC");
    assertEquals(3, List.of(deleted, external, system).stream().distinct().count(), deleted + external + system);
    // A user principal id with no stored user is named the same way as the system principal.
    assertEquals(system, BbPrincipalUtil.getPrincipalNameForNonUser("BB:U:_999999_1"));
    assertNull(BbPrincipalUtil.getBbUserId(BbPrincipalUtil.DELETED_PRINCIPAL_PREFIX + pid));
    assertNull(BbPrincipalUtil.getBbUserId("G:SR:NONE"));

    // For the student-role group the addresses come joined by semicolons and give exactly the two
    // students, leaving out the instructor.
    List<String> role = Arrays.asList(BbPrincipalUtil.getEmailAddressFromPrincipalId(
        BlackboardCourseRoleGroup.toBridelinGroupPrincipalID(c.getCourseId(), CourseMembership.Role.STUDENT)).split(";"));
    assertEquals(2, role.size(), role.toString());
    assertTrue(role.containsAll(List.of("s1@principal.invalid", "s2@principal.invalid")));
    // G:C: with the course id covers every member, so three addresses; the text ends with a
    // semicolon, and split drops the trailing empty piece, so the length stays 3.
    String all = BbPrincipalUtil.getEmailAddressFromPrincipalId("G:C:" + c.getCourseId());
    assertTrue(all.endsWith(";") && all.split(";").length == 3, all);
    // An unknown user gives an empty string, not null.
    assertEquals("", BbPrincipalUtil.getEmailAddressFromPrincipalId("BB:U:_999999_1"));
  }

  @Test
  void homeFolderIsCreatedOnceWithTheRoleQuotaAndOwner() throws Exception
  {
    HostExample.start();
    HostExample.login(uniq("adm"), User.SystemRole.SYSTEM_ADMIN);
    // A user name holding a space and a slash maps to an escaped path under /users, while guest
    // and a name containing = map to the root.
    assertEquals("/users/a=20b=2fc", BridelinUserDir.getUserHomeDirectory("a b/c"));
    assertEquals("/", BridelinUserDir.getUserHomeDirectory("guest"));
    assertEquals("/", BridelinUserDir.getUserHomeDirectory("x=y"));

    // The new portal role gets a default quota of 5 bytes, so the 14-byte file written below must
    // be refused.
    PortalRole role = new PortalRole();
    role.setRoleID(uniq("ROLE"));
    role.setRoleName("principal");
    PortalRoleDbLoaderImpl.ROLES.persist(role);
    ContentSystemSettings.Docstore.User.setDefaultQuotaBytesByRole(role.getRoleID(), 5);

    User u = user(uniq("home"), null, role.getId());
    // The first call creates the folder and returns a path equal to the computed home path; the
    // second call finds the existing folder and returns the same path.
    String home = BridelinUserDir.createUserDirectory(u);
    assertEquals(BridelinUserDir.getUserHomeDirectory(u), home);
    assertEquals(home, BridelinUserDir.createUserDirectory(u), "found the second time");
    // The folder is looked up in a store context to check that its owner is the user's principal.
    FileSystemEntry dir = BridelinContextExecutor.execute(ctx -> FileSystem.findEntry(BridelinData.getVirtualServer(), home, false, ctx), true);
    assertEquals(BlackboardUser.bbUserIdToBridelinPrincipalID(u.getId()), dir.getEntryOwnerPrincipalID());
    assertEquals(home, BlackboardUser.buildBlackboardUser(u).getHomeDirectoryName());
    // "more than five" is 14 bytes, beyond the 5-byte role quota, and the refusal comes back out
    // of the executor as a RuntimeException.
    assertThrows(RuntimeException.class, () -> BridelinContextExecutor.execute(ctx -> FileSystem.createFile(
        new CreateFileData(BridelinData.getVirtualServer(), home, "big.txt", "text/plain", "NO_USER@PUBLIC",
            new ByteArrayInputStream("more than five".getBytes())), ctx), true), "the role's quota applies");

    User noRole = user(uniq("norole"), null, null);
    // Without a portal role no folder can be created, and the message names the user; an unsaved
    // user and a bare name with no stored user fail the same way.
    DirectoryCreationException e = assertThrows(DirectoryCreationException.class, () -> BridelinUserDir.createUserDirectory(noRole));
    assertTrue(e.getMessage().contains(noRole.getUserName()));
    User unsaved = new User();
    unsaved.setUserName(uniq("unsaved"));
    assertThrows(DirectoryCreationException.class, () -> BridelinUserDir.createUserDirectory(unsaved));
    assertThrows(DirectoryCreationException.class, () -> BridelinUserDir.createUserDirectory(uniq("nobody")));
  }
}
