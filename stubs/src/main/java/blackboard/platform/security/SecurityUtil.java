// Stand-in for the host platform's security helper: entitlement checks from the roles of the context user (system role, and course role in the context course).
package blackboard.platform.security;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;

/**
 * The stand-in has no entitlement tables. The rule: a system administrator holds every entitlement;
 * "course.*" entitlements are held in a course by its instructors, teaching assistants and course
 * builders; nobody else holds any.
 */
public final class SecurityUtil
{
  public static final String COURSE_ENTITLEMENT_PREFIX = "course.";

  private SecurityUtil()
  {
  }

  public static boolean userHasEntitlement(String entitlement)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    try
    {
      return userHasCourseEntitlement(user, ctx.getCourseId(), entitlement);
    }
    catch (PersistenceException e)
    {
      return false;
    }
  }

  /** A failure to load the user's membership (other than there being none) is passed on. */
  public static boolean userHasCourseEntitlement(User user, Id courseId, String entitlement) throws PersistenceException
  {

    if (user == null || entitlement == null)
    {
      return false;
    }
    if (isSystemAdmin(user))
    {
      return true;
    }
    if (entitlement.startsWith(COURSE_ENTITLEMENT_PREFIX) && Id.isValid(courseId))
    {
      CourseMembership cm;
      try
      {
        cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, user.getId());
      }
      catch (KeyNotFoundException e)
      {
        cm = null;
      }

      if (cm != null && cm.getIsAvailable())
      {
        CourseMembership.Role role = cm.getRole();
        return role == CourseMembership.Role.INSTRUCTOR || role == CourseMembership.Role.TEACHING_ASSISTANT
               || role == CourseMembership.Role.COURSE_BUILDER;
      }
    }
    return false;
  }

  /** True when the user is an available system administrator. */
  public static boolean isSystemAdmin(User user)
  {
    return user != null && user.getIsAvailable() && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN;
  }

  /**
   * The component's code runs as trusted host code (the stand-in installs no Java security manager),
   * so permission checks pass.
   */
  public static void checkPermission(Permission permission)
  {
    if (permission == null)
    {
      throw new SecurityException("No permission given");
    }
  }

  /** True when the user may use the course: an administrator, or an available member of it. */
  public static boolean checkUsersAvailabilityInCourse(User user, Course course, CourseMembership membership)
  {
    if (user == null || course == null || !user.getIsAvailable())
    {
      return false;
    }
    if (isSystemAdmin(user))
    {
      return true;
    }
    CourseMembership cm = membership != null ? membership : loadMembership(course.getId(), user.getId());
    return cm != null && cm.getIsAvailable();
  }

  /** Hex MD5 of the value's bytes in the encoding. */
  public static String getHashValue(String value, String encoding)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(encoding));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest)
      {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static CourseMembership loadMembership(Id courseId, Id userId)
  {
    try
    {
      return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
    }
    catch (PersistenceException e)
    {
      return null;
    }
  }
}
