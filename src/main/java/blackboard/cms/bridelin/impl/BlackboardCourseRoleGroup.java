/*
 * Represents a pairing of a course and a course membership role as a principal, and converts
 * between that pair and a principal ID made of the prefix, the course ID, a colon and the role's
 * field name. getPrincipalID and toBridelinGroupPrincipalID build the string.
 * findBlackboardCourseRoleGroup splits it at the last colon, loads the course, maps the field name
 * back to a role with CourseMembership.Role.fromFieldName, and passes both to
 * buildBlackboardCourseRoleGroup. Display text takes role names from RoleUtil, using organization
 * names for community courses, and no members are reported.
 */
package blackboard.cms.bridelin.impl;

import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.KeyNotFoundException;

import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.Principal;

/**
  * Defines Course Role membership.
  *
  */
public class BlackboardCourseRoleGroup extends BaseGroup
{
  /**
   * Every ID this class builds starts with this, and the course-ID parser skips its five
   * characters without comparing them.
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:CR:";

  private final Course _crs;
  private final CourseMembership.Role _crsRole;

  public BlackboardCourseRoleGroup(Course crs, CourseMembership.Role crsRole)
  {
    _crs = crs;
    _crsRole = crsRole;
  } /* BlackboardCourseRoleGroup */

  public Course getCourse()
  {
    return _crs;
  } /* getCourse */

  public CourseMembership.Role getRole()
  {
    return _crsRole;
  } /* getRole */

  @Override
  public String getIdentifier()
  {
    return _crs.getCourseId();
  } /* getIdentifier */

  @Override
  public String getDisplayTitle()
  {
    return _crs.getTitle();
  } /* getDisplayTitle */

  @Override
  public String getPrincipalID()
  {
    // Must stay in step with toBridelinGroupPrincipalID and the parsers below, or lookups by this ID
    // stop finding the group.
    return PRINCIPAL_ID_PREFIX + _crs.getCourseId() + ":" + _crsRole.toFieldName();
  } /* getPrincipalID */

  @Override
  public String getDisplayName()
  {
    String name = _crs.getTitle() + " (" + _crs.getCourseId() + ")";

    // For a course titled "Biology" with ID "BIO101", this gives "Biology (BIO101): " followed by
    // the role name chosen by getRoleDisplayString.
    name += ": " + getRoleDisplayString();

    return name;
  }

  /**
   * Shared by getDisplayName and getID so that both show the same role label; which RoleUtil
   * lookup is used depends only on the course's service level.
   */
  private String getRoleDisplayString()
  {
    // Community courses use organization role names
    if (_crs.getServiceLevelType() != Course.ServiceLevel.COMMUNITY)
      return RoleUtil.getCourseRoleName(_crsRole);

    return RoleUtil.getOrgRoleName(_crsRole);
  }

  @Override
  public String getID()
  {
    // Uses the role's display name, not the field name that getPrincipalID uses, so this value
    // does not parse back to a role.
    return _crs.getCourseId() + ": " + getRoleDisplayString();
  } /* getID */

  @Override
  public Principal[] getMembers()
  {
    return null;
  } /* getMembers */

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  } /* getPrincipalPrefix */

  @Override
  public String getTranslatedDisplayName(String p_strLanguage)
  {
    // No translation; the display name is returned as is
    return getDisplayName();
  } /* getTranslatedDisplayName */

  /**
   * Example: "G:CR:BIO101:X" gives course ID "BIO101" and role field name "X". A missing course
   * key, or an ID too short to split, yields null. A PlugInException is rethrown as is, and any
   * other exception is wrapped in a PlugInException.
   */
  protected static BlackboardCourseRoleGroup findBlackboardCourseRoleGroup(String principalID) throws PlugInException
  {
    BlackboardCourseRoleGroup group = null;
    try
    {
      String bbCourseIDString = bridelinGroupPrincipalIDToBBCourseIDString(principalID);
      String bbCourseRoleString = bridelinGroupPrincipalIDToBBCourseRoleString(principalID);
      Course course = ContextCachingLSLoader.loadCourseByCourseId(bbCourseIDString);
      // Reverses the toFieldName call used when the ID was built.
      CourseMembership.Role courseRole = CourseMembership.Role.fromFieldName(bbCourseRoleString, CourseMembership.Role.class);
      group = buildBlackboardCourseRoleGroup(course, courseRole);
    }
    catch (KeyNotFoundException | StringIndexOutOfBoundsException l_ex)
    {
      // Just a group name that we do not recognize. Don't throw.
    }
    catch (Exception ex)
    {
      if (ex instanceof PlugInException)
      {
        throw (PlugInException)ex;
      }
      String msg = "Error trying to determine course role group";
      throw new PlugInException(msg, ex);
    }

    return group;
  } /* findBlackboardCourseRoleGroup */

  public static BlackboardCourseRoleGroup buildBlackboardCourseRoleGroup(Course course, CourseMembership.Role courseRole)
  {
    // If either part is missing the result is null, and the finder returns that null as its own
    // result.
    if (course == null || courseRole == null) { return null; };
    BlackboardCourseRoleGroup group = new BlackboardCourseRoleGroup(course, courseRole);
    return group;
  } /* buildBlackboardCourseRoleGroup */

  public static String bridelinGroupPrincipalIDToBBCourseIDString(String principalID)
  {
    // The course ID is the text between the prefix and the last colon. For a bare "G:CR:" the last
    // colon is at index 4, before the prefix end at 5, so substring throws and the finder returns
    // null.
    String bbCourseIDString = principalID.substring(PRINCIPAL_ID_PREFIX.length(), principalID.lastIndexOf(":"));
    return bbCourseIDString;
  } /* bridelinGroupPrincipalIDToBBCourseIDString */

  public static String bridelinGroupPrincipalIDToBBCourseRoleString(String principalID)
  {
    // The role is everything after the last colon; with no colon at all, the whole string is
    // returned.
    String bbCourseIDString = principalID.substring(principalID.lastIndexOf(":") + 1);
    return bbCourseIDString;
  } /* bridelinGroupPrincipalIDToBBCourseRoleString */

  public static String toBridelinGroupPrincipalID(String courseID, CourseMembership.Role crsRole)
  {
    // Builds the same string as getPrincipalID from a course ID and a role alone, without a loaded
    // Course.
    return PRINCIPAL_ID_PREFIX + courseID + ":" + crsRole.toFieldName();
  } /* toBridelinGroupPrincipalID */
} /* BlackboardCourseRoleGroup */
