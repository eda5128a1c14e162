/*
 * Wraps one course as a group principal whose id reads "G:C:" followed by the course id. The
 * identifier, ID and principal id come from the course id, and the display text comes from the
 * title. findBlackboardCourseGroup strips the prefix, loads the course through the caching loader
 * and wraps it with buildBlackboardCourseGroup. For ids that carry the prefix,
 * toBridelinGroupPrincipalID and bridelinGroupPrincipalIDToBBCourseIDString undo each other.
 */
package blackboard.cms.bridelin.impl;

import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;

import com.bridelin.common.api.PlugInException;

/**
 * Defines Course membership: every member of the course, whatever the role.
 */
public class BlackboardCourseGroup extends BaseGroup
{
  /**
   * Principal IDs read "G:C:<courseId>".
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:C:";

  private final Course _crs;

  public BlackboardCourseGroup(Course crs)
  {
    _crs = crs;
  }

  public Course getCourse()
  {
    return _crs;
  }

  @Override
  public String getIdentifier()
  {
    return _crs.getCourseId();
  }

  @Override
  public String getDisplayTitle()
  {
    return _crs.getTitle();
  }

  @Override
  public String getPrincipalID()
  {
    return toBridelinGroupPrincipalID(_crs.getCourseId());
  }

  @Override
  public String getDisplayName()
  {
    // For example, title "Biology" with course id "BIO101" gives "Biology (BIO101)".
    return _crs.getTitle() + " (" + _crs.getCourseId() + ")";
  }

  @Override
  public String getID()
  {
    return _crs.getCourseId();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  /**
   * An unknown course yields null rather than an error.
   */
  protected static BlackboardCourseGroup findBlackboardCourseGroup(String principalID) throws PlugInException
  {
    try
    {
      Course course = ContextCachingLSLoader.loadCourseByCourseId(bridelinGroupPrincipalIDToBBCourseIDString(principalID));
      return buildBlackboardCourseGroup(course);
    }
    catch (KeyNotFoundException e)
    {
      // A missing course makes the principal unknown (null) rather than an error; any other
      // failure is wrapped below.
      return null;
    }
    catch (Exception e)
    {
      throw new PlugInException("Error trying to determine course group", e);
    }
  }

  public static BlackboardCourseGroup buildBlackboardCourseGroup(Course course)
  {
    // A null course gives null, so a failed load passes through as null.
    return course == null ? null : new BlackboardCourseGroup(course);
  }

  public static String bridelinGroupPrincipalIDToBBCourseIDString(String principalID)
  {
    // Cuts by prefix length without checking the prefix: "G:C:BIO101" gives "BIO101".
    return principalID.substring(PRINCIPAL_ID_PREFIX.length());
  }

  public static String toBridelinGroupPrincipalID(String courseID)
  {
    return PRINCIPAL_ID_PREFIX + courseID;
  }
}
