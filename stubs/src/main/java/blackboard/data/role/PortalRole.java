// Stand-in for the host platform's institution (portal) role: a plain bean.
package blackboard.data.role;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Holds a portal role's id, name and description as unchecked plain fields.
 */
public class PortalRole extends BbObject
{
  public static final DataType DATA_TYPE = new DataType(PortalRole.class);

  private String _roleID;
  private String _roleName;
  private String _description;

  public String getRoleID()
  {
    return _roleID;
  }

  public void setRoleID(String roleID)
  {
    _roleID = roleID;
  }

  public String getRoleName()
  {
    return _roleName;
  }

  public void setRoleName(String roleName)
  {
    _roleName = roleName;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }
}
