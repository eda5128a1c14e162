// Stand-in for the host platform's user: a plain bean (user name, names, e-mail, system and portal role).
package blackboard.data.user;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Holds a user's names, e-mail, roles and flags as plain fields with no checks; a user counts as
 * guest by the name "guest" or the guest system role, and equality goes by a set id, so an unsaved
 * user equals only itself.
 */
public class User extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(User.class);

  /** The user name of the host's built-in guest user. */
  public static final String GUEST_USER_NAME = "guest";

  public enum SystemRole
  {
    SYSTEM_ADMIN, SYSTEM_SUPPORT, COURSE_CREATOR, COURSE_SUPPORT, ACCOUNT_ADMIN, GUEST, USER, OBSERVER, INTEGRATION, NONE
  }

  private String _userName;
  private String _batchUid;
  private String _givenName;
  private String _middleName;
  private String _familyName;
  private String _emailAddress;
  private SystemRole _systemRole = SystemRole.NONE;
  private Id _portalRoleId = Id.UNSET_ID;
  private boolean _isAvailable = true;
  private boolean _deleted;

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  public String getGivenName()
  {
    return _givenName;
  }

  public void setGivenName(String givenName)
  {
    _givenName = givenName;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(String middleName)
  {
    _middleName = middleName;
  }

  public String getFamilyName()
  {
    return _familyName;
  }

  public void setFamilyName(String familyName)
  {
    _familyName = familyName;
  }

  public String getEmailAddress()
  {
    return _emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    _emailAddress = emailAddress;
  }

  public SystemRole getSystemRole()
  {
    return _systemRole;
  }

  public void setSystemRole(SystemRole systemRole)
  {
    _systemRole = systemRole;
  }

  public Id getPortalRoleId()
  {
    return _portalRoleId;
  }

  public void setPortalRoleId(Id portalRoleId)
  {
    _portalRoleId = portalRoleId;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  /** True once the user's row is marked deleted; loaders that honour row status no longer find it. */
  public boolean getIsDeleted()
  {
    return _deleted;
  }

  public void setIsDeleted(boolean deleted)
  {
    _deleted = deleted;
  }

  public boolean isGuest()
  {
    return GUEST_USER_NAME.equals(_userName) || _systemRole == SystemRole.GUEST;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof User))
    {
      return false;
    }
    Id id = getId();
    return id != null && Id.isValid(id) && id.equals(((User) o).getId());
  }

  @Override
  public int hashCode()
  {
    return getId() == null ? 0 : getId().hashCode();
  }
}
