// Stand-in for the host platform's role utilities: course role names, guest check, roles by entitlement.
package blackboard.data.role;

import blackboard.data.course.CourseMembership;

import java.util.LinkedHashSet;
import java.util.Set;

public class RoleUtil
{
  public static boolean isGuestRole(CourseMembership.Role role)
  {
    return role == null || role == CourseMembership.Role.GUEST;
  }

  public static String getCourseRoleName(CourseMembership.Role role)
  {
    return roleName(role);
  }

  public static String getOrgRoleName(CourseMembership.Role role)
  {
    if (role == CourseMembership.Role.INSTRUCTOR)
    {
      return "Leader";
    }
    if (role == CourseMembership.Role.STUDENT)
    {
      return "Participant";
    }
    return roleName(role);
  }

  /**
   * The stand-in has no entitlement tables: every course role but guest and none holds the
   * entitlements of a course member.
   */
  public static Set<CourseMembership.Role> getAllCourseRolesWithEntitlement(String entitlement)
  {
    Set<CourseMembership.Role> roles = new LinkedHashSet<CourseMembership.Role>();
    for (CourseMembership.Role r : CourseMembership.Role.getValues())
    {
      if (r != CourseMembership.Role.GUEST && r != CourseMembership.Role.NONE)
      {
        roles.add(r);
      }
    }
    return roles;
  }

  private static String roleName(CourseMembership.Role role)
  {
    if (role == null)
    {
      return "";
    }
    String f = role.toFieldName().replace('_', ' ').toLowerCase();
    StringBuilder sb = new StringBuilder();
    for (String w : f.split(" "))
    {
      if (sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
    }
    return sb.toString();
  }
}
