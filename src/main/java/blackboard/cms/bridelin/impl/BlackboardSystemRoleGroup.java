package blackboard.cms.bridelin.impl;

import blackboard.data.user.User;

/**
 * Defines System Role membership: every user whose system role is the group's role.
 */
public class BlackboardSystemRoleGroup extends BaseGroup
{
  /**
   * Principal IDs read "G:SR:<system role name>".
   */
  public static final String PRINCIPAL_ID_PREFIX = "G:SR:";

  private final User.SystemRole _role;

  public BlackboardSystemRoleGroup(User.SystemRole role)
  {
    _role = role;
  }

  public User.SystemRole getRole()
  {
    return _role;
  }

  @Override
  public String getIdentifier()
  {
    return _role.name();
  }

  @Override
  public String getDisplayTitle()
  {
    return _role.name();
  }

  @Override
  public String getPrincipalID()
  {
    return toBridelinGroupPrincipalID(_role);
  }

  @Override
  public String getDisplayName()
  {
    return _role.name();
  }

  @Override
  public String getID()
  {
    return _role.name();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  /**
   * A principal id that names no system role yields null.
   */
  protected static BlackboardSystemRoleGroup findBlackboardSystemRoleGroup(String principalID)
  {
    try
    {
      String field = principalID.substring(PRINCIPAL_ID_PREFIX.length());
      return buildBlackboardSystemRoleGroup(User.SystemRole.valueOf(field));
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /**
   * A null role yields null.
   */
  public static BlackboardSystemRoleGroup buildBlackboardSystemRoleGroup(User.SystemRole role)
  {
    return role == null ? null : new BlackboardSystemRoleGroup(role);
  }

  public static String toBridelinGroupPrincipalID(User.SystemRole role)
  {
    return PRINCIPAL_ID_PREFIX + role.name();
  }
}
