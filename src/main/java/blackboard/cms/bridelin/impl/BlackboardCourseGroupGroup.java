/*
 * Represents one group inside one course as a principal, and converts between that pair and a
 * principal ID made of the prefix, the course ID, a colon and the group's external Id string.
 * getPrincipalID and toBridelinGroupPrincipalID build that string. findBlackboardCourseGroupGroup
 * reverses it: it splits the ID at the last colon, loads the course and group through
 * ContextCachingLSLoader, and hands both to buildBlackboardCourseGroupGroup. The display methods
 * read the course title and ID and the group title from the two objects stored at construction,
 * and no members are reported.
 */
package blackboard.cms.bridelin.impl;

import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.Principal;

/**
  * Defines Course Group membership.
  *
  */
public class BlackboardCourseGroupGroup extends BaseGroup
{
  /**
   * Every ID this class builds starts with this, and the parsers skip exactly its length without
   * comparing the text.
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:CGG:";

  private final Course _crs;
  private final Group _grp;

  public BlackboardCourseGroupGroup(Course crs, Group grp)
  {
    _crs = crs;
    _grp = grp;
  } /* BlackboardCourseGroupGroup */

  public Course getCourse()
  {
    return _crs;
  } /* getCourse */

  public Group getGroup()
  {
    return _grp;
  } /* getGroup */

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
    // Must match toBridelinGroupPrincipalID so that IDs built either way parse back to the same
    // course and group.
    return PRINCIPAL_ID_PREFIX + _crs.getCourseId() + ":" + _grp.getId().toExternalString();
  } /* getPrincipalID */

  @Override
  public String getDisplayName()
  {
    return _crs.getTitle() + " (" + _crs.getCourseId() + "): " + _grp.getTitle();
  } /* getDisplayName */


  @Override
  public String getID()
  {
    // Differs from the tail of getPrincipalID: it uses the group title after a colon and space,
    // not the group's external Id.
    return _crs.getCourseId() + ": " + _grp.getTitle();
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
   * Example: "G:CGG:BIO101:X1" gives course ID "BIO101" and group Id string "X1". An unknown
   * course or group key, or an ID too short to split, yields null instead of an exception.
   */
  protected static BlackboardCourseGroupGroup findBlackboardCourseGroupGroup(String principalID) throws PlugInException
  {
    BlackboardCourseGroupGroup bbCourseGroup = null;
    try
    {
      String bbCourseIDString = bridelinGroupPrincipalIDToBBCourseIDString(principalID);

      // The group part of the principal ID is an external Id string, so build the Id from it
      Id groupId = bridelinGroupPrincipalIDToBBCourseGroupId(principalID);
      Course course = ContextCachingLSLoader.loadCourseByCourseId(bbCourseIDString);
      Group group = ContextCachingLSLoader.loadGroupById(groupId);
      bbCourseGroup = buildBlackboardCourseGroupGroup(course, group);
    }
    catch (KeyNotFoundException | StringIndexOutOfBoundsException l_ex)
    {
      // Just a group name that we do not recognize. Don't throw.
    }
    catch (Exception ex)
    {
      // A PlugInException passes through unchanged. Anything else, including the RuntimeException
      // that wraps a failed Id build, is wrapped in a new PlugInException with a message.
      if (ex instanceof PlugInException)
      {
        throw (PlugInException)ex;
      }
      String msg = "Error trying to determine coursegroup group";
      throw new PlugInException(msg, ex);
    }
    return bbCourseGroup;
  } /* findBlackboardCourseGroupGroup */

  public static BlackboardCourseGroupGroup buildBlackboardCourseGroupGroup(Course course, Group grp)
  {
    // Only the course is checked, so a null group is stored as given.
    if (course == null) { return null; };
    BlackboardCourseGroupGroup group = new BlackboardCourseGroupGroup(course, grp);
    return group;
  } /* buildBlackboardCourseGroupGroup */

  public static String bridelinGroupPrincipalIDToBBCourseIDString(String principalID)
  {
    // Takes everything between the prefix and the last colon, so a course ID that contains colons
    // still comes through whole. For the bare string "G:CGG:" the last colon is at index 5, before
    // the prefix end at 6, so substring throws StringIndexOutOfBoundsException and the finder
    // returns null.
    String bbCourseIDString = principalID.substring(PRINCIPAL_ID_PREFIX.length(), principalID.lastIndexOf(":"));
    return bbCourseIDString;
  } /* bridelinGroupPrincipalIDToBBCourseIDString */

  public static Id bridelinGroupPrincipalIDToBBCourseGroupId(String principalID)
  {
    try
    {
      // With no colon at all, lastIndexOf gives -1 and the whole string is taken.
      String bbGroupIDString = principalID.substring(principalID.lastIndexOf(":") + 1);
      Id groupId = Id.generateId(Group.DATA_TYPE, bbGroupIDString);
      return groupId;
    }
    catch (PersistenceException pe)
    {
      // Unchecked, so it needs no throws clause; the finder's general catch turns it into a
      // PlugInException.
      throw new RuntimeException(pe);
    }
  } /* bridelinGroupPrincipalIDToBBCourseGroupId */

  public static String toBridelinGroupPrincipalID(String courseID, Id groupId)
  {
    return PRINCIPAL_ID_PREFIX + courseID + ":" + groupId.toExternalString();
  }

} /* BlackboardCourseGroupGroup */
