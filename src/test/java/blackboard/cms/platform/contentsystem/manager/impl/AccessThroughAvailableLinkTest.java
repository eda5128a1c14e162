/*
 * Checks that a student can open file b of the shared World only by naming the available course
 * that links it. Rights alone refuse the file, and the file is also refused for an unlinked file,
 * an unlinked course, a non-member and an unavailable course.
 */
package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

/** A user without rights on a file opens it through a link of an available parent. */
@Timeout(60)
class AccessThroughAvailableLinkTest
{
  /**
   * Persists an available membership. An unavailable one would not grant link access.
   */
  static void enrol(Course c, User u, CourseMembership.Role role) throws Exception
  {
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(c.getId());
    cm.setUserId(u.getId());
    cm.setRole(role);
    cm.setIsAvailable(true);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
  }

  @Test
  void openThroughLinkOfAvailableParent() throws Exception
  {
    SecurityManagerTest.World w = new SecurityManagerTest.World();
    Course other = SecurityManagerTest.course(SecurityManagerTest.uniq("O"));
    enrol(w.course, w.u1, CourseMembership.Role.STUDENT);
    // Registers the link from the course to file b. Only b is linked; a is not.
    w.svc.getResourceLinkManager().registerResourceLink(w.course.getId(), w.course.getId(), w.b.getLocation());
    SecurityManagerTest.actAs(w.u1, null);

    // Without a parent id, the file is reported missing, not as forbidden.
    assertThrows(KeyNotFoundException.class, () -> w.dm.loadResource(w.b.getLocation()));
    Resource r = w.dm.loadResource(w.b.getLocation(), w.course.getId());
    assertEquals(w.b.getLocation(), r.getLocation());
    assertEquals("hi", new String(((ResourceFile) r).getContents().readAllBytes()));
    // no link to this file, or a parent that links nothing: the normal rights apply
    assertThrows(KeyNotFoundException.class, () -> w.dm.loadResource(w.a.getLocation(), w.course.getId()));
    assertThrows(KeyNotFoundException.class, () -> w.dm.loadResource(w.b.getLocation(), other.getId()));
    // not a member
    SecurityManagerTest.actAs(w.u2, null);
    assertThrows(KeyNotFoundException.class, () -> w.dm.loadResource(w.b.getLocation(), w.course.getId()));
    // the parent course made unavailable
    w.course.setIsAvailable(false);
    // The change is persisted, so access checks that load the course from storage see it as
    // unavailable.
    CourseDbPersister.Default.getInstance().persist(w.course);
    SecurityManagerTest.actAs(w.u1, null);
    assertThrows(KeyNotFoundException.class, () -> w.dm.loadResource(w.b.getLocation(), w.course.getId()));
  }
}
