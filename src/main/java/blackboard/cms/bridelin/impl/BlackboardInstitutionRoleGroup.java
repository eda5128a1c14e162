/*
 * Wraps an institution role as a group principal whose id reads "G:IR:" followed by the role id.
 * The identifier, ID and principal id come from the role id, while the title and display name both
 * come from the role name. findBlackboardInstitutionRoleGroup strips the prefix, loads the role
 * through the default PortalRoleDbLoader and wraps it, and an unknown role gives null.
 */
package blackboard.cms.bridelin.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.role.PortalRoleDbLoader;

import com.bridelin.common.api.PlugInException;

/**
 * Defines Institution Role membership: every user who holds the institution role.
 */
public class BlackboardInstitutionRoleGroup extends BaseGroup
{
  /**
   * Principal IDs read "G:IR:<institution role id>".
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:IR:";

  private final PortalRole _role;

  public BlackboardInstitutionRoleGroup(PortalRole role)
  {
    _role = role;
  }

  public PortalRole getRole()
  {
    return _role;
  }

  @Override
  public String getIdentifier()
  {
    return _role.getRoleID();
  }

  @Override
  public String getDisplayTitle()
  {
    return _role.getRoleName();
  }

  @Override
  public String getPrincipalID()
  {
    return toBridelinGroupPrincipalID(_role.getRoleID());
  }

  @Override
  public String getDisplayName()
  {
    return _role.getRoleName();
  }

  @Override
  public String getID()
  {
    return _role.getRoleID();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  /**
   * An unknown role yields null rather than an error.
   */
  protected static BlackboardInstitutionRoleGroup findBlackboardInstitutionRoleGroup(String principalID) throws PlugInException
  {
    try
    {
      // Cuts by prefix length without checking the prefix: "G:IR:STAFF" gives "STAFF".
      String roleId = principalID.substring(PRINCIPAL_ID_PREFIX.length());
      return buildBlackboardInstitutionRoleGroup(PortalRoleDbLoader.Default.getInstance().loadByRoleId(roleId));
    }
    catch (KeyNotFoundException e)
    {
      // A role id with no stored role makes the principal unknown rather than failing the lookup.
      return null;
    }
    catch (Exception e)
    {
      // Every other failure, including the runtime error from substring on an id shorter than the
      // prefix, surfaces as a PlugInException.
      throw new PlugInException("Error trying to determine institution role group", e);
    }
  }

  /**
   * A null role yields null.
   */
  public static BlackboardInstitutionRoleGroup buildBlackboardInstitutionRoleGroup(PortalRole role)
  {
    return role == null ? null : new BlackboardInstitutionRoleGroup(role);
  }

  public static String toBridelinGroupPrincipalID(String roleId)
  {
    // For example, "STAFF" gives "G:IR:STAFF", which the lookup above reads back.
    return PRINCIPAL_ID_PREFIX + roleId;
  }
}
