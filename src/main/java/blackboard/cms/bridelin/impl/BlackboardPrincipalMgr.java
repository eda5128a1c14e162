package blackboard.cms.bridelin.impl;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import com.bridelin.common.api.PlugInException;
import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.Principal;

/**
 * Principal manager for the Blackboard principals: users ("BB:U:..." and the old "U:..."), course
 * groups ("G:C:"), course role groups ("G:CR:"), course group groups ("G:CGG:"), system role groups
 * ("G:SR:"), institution role groups ("G:IR:") and portfolio groups ("G:P:"). Its class name is
 * the principal implementation name of those principals, so the store asks it to look them up.
 */
public class BlackboardPrincipalMgr
{
  private static final String USERS_URL_SEGMENT = "users";
  private static final String GROUPS_URL_SEGMENT = "groups";

  private static final String[] GROUP_PREFIXES = { BlackboardCourseGroup.PRINCIPAL_ID_PREFIX,
                                                   BlackboardCourseRoleGroup.PRINCIPAL_ID_PREFIX,
                                                   BlackboardCourseGroupGroup.PRINCIPAL_ID_PREFIX,
                                                   BlackboardSystemRoleGroup.PRINCIPAL_ID_PREFIX,
                                                   BlackboardInstitutionRoleGroup.PRINCIPAL_ID_PREFIX,
                                                   PortfolioGroup.PRINCIPAL_ID_PREFIX };

  /**
   * @return the URL segment under which user principals are served.
   */
  public static String getUsersURLSegment()
  {
    return USERS_URL_SEGMENT;
  }

  /**
   * @return the URL segment under which group principals are served.
   */
  public static String getGroupsURLSegment()
  {
    return GROUPS_URL_SEGMENT;
  }

  /**
   * @return true if the principal id is one of the Blackboard user or group formats.
   */
  public static boolean isBlackboardPrincipal(String principalId)
  {
    if (principalId == null)
    {
      return false;
    }
    if (principalId.startsWith(BlackboardUser.PRINCIPAL_ID_PREFIX)
        || principalId.startsWith(BlackboardUser.OLD_PRINCIPAL_ID_PREFIX))
    {
      return true;
    }
    for (String prefix : GROUP_PREFIXES)
    {
      if (principalId.startsWith(prefix))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the group that a group principal id names. Ids of other formats, and ids whose course,
   * role or group no longer exists, give null.
   */
  public static GroupBase groupBaseFromPrincipalId(String principalId) throws PlugInException
  {
    if (principalId == null)
    {
      return null;
    }
    // "G:CGG:" and "G:CR:" are tested before "G:C:" only for clarity; the prefixes do not overlap.
    if (principalId.startsWith(BlackboardCourseGroupGroup.PRINCIPAL_ID_PREFIX))
    {
      return BlackboardCourseGroupGroup.findBlackboardCourseGroupGroup(principalId);
    }
    if (principalId.startsWith(BlackboardCourseRoleGroup.PRINCIPAL_ID_PREFIX))
    {
      return BlackboardCourseRoleGroup.findBlackboardCourseRoleGroup(principalId);
    }
    if (principalId.startsWith(BlackboardCourseGroup.PRINCIPAL_ID_PREFIX))
    {
      return BlackboardCourseGroup.findBlackboardCourseGroup(principalId);
    }
    if (principalId.startsWith(BlackboardSystemRoleGroup.PRINCIPAL_ID_PREFIX))
    {
      return BlackboardSystemRoleGroup.findBlackboardSystemRoleGroup(principalId);
    }
    if (principalId.startsWith(BlackboardInstitutionRoleGroup.PRINCIPAL_ID_PREFIX))
    {
      return BlackboardInstitutionRoleGroup.findBlackboardInstitutionRoleGroup(principalId);
    }
    if (principalId.startsWith(PortfolioGroup.PRINCIPAL_ID_PREFIX))
    {
      return new PortfolioGroup(principalId.substring(PortfolioGroup.PRINCIPAL_ID_PREFIX.length()));
    }
    return null;
  }

  /**
   * Looks up the principal with the given id: a user or a group. Unknown ids give null.
   */
  public Principal findPrincipal(String principalId) throws PlugInException
  {
    if (principalId == null)
    {
      return null;
    }
    if (principalId.startsWith(BlackboardUser.PRINCIPAL_ID_PREFIX))
    {
      User user = BlackboardUser.getBbUserFromPrincipalId(principalId);
      return user == null ? null : BlackboardUser.buildBlackboardUser(user);
    }
    if (principalId.startsWith(BlackboardUser.OLD_PRINCIPAL_ID_PREFIX))
    {
      try
      {
        String userName = BlackboardUser.bridelinUserOldPrincipalIDToUserName(principalId);
        return BlackboardUser.buildBlackboardUser(UserDbLoader.Default.getInstance().loadByUserName(userName));
      }
      catch (KeyNotFoundException knfe)
      {
        return null;
      }
      catch (PersistenceException pe)
      {
        throw new PlugInException("Error", pe);
      }
    }
    return groupBaseFromPrincipalId(principalId);
  }
}
