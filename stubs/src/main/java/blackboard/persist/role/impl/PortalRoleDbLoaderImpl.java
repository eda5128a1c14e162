// Stand-in for the host platform's institution role loader implementation: keeps institution roles in memory; a user's roles are its primary role.
package blackboard.persist.role.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;

public class PortalRoleDbLoaderImpl implements PortalRoleDbLoader
{
  public static final PortalRoleDbLoaderImpl INSTANCE = new PortalRoleDbLoaderImpl();

  /** The institution roles, by Id. */
  public static final MemoryObjectStore<PortalRole> ROLES = new MemoryObjectStore<>(PortalRole.DATA_TYPE, "Institution role");

  @Override
  public PortalRole loadById(Id id) throws KeyNotFoundException
  {
    return ROLES.loadById(id);
  }

  @Override
  public List<PortalRole> loadAll()
  {
    return ROLES.loadWhere(r -> true);
  }

  @Override
  public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException
  {
    List<PortalRole> found = ROLES.loadWhere(r -> r.getRoleID() != null && r.getRoleID().equalsIgnoreCase(roleId));
    if (found.isEmpty())
    {
      throw new KeyNotFoundException("Institution role not found: " + roleId);
    }
    return found.get(0);
  }

  @Override
  public PortalRole loadPrimaryRoleByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    if (!Id.isValid(user.getPortalRoleId()))
    {
      throw new KeyNotFoundException("User has no primary institution role: " + userId.toExternalString());
    }
    return ROLES.loadById(user.getPortalRoleId());
  }

  /**
   * Returns only the primary institution role, or an empty list when it is unset or not stored,
   * whereas the platform's loader also returns the user's secondary institution roles.
   */
  @Override
  public List<PortalRole> loadAllByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    List<PortalRole> roles = new ArrayList<>();
    if (Id.isValid(user.getPortalRoleId()) && ROLES.contains(user.getPortalRoleId()))
    {
      roles.add(ROLES.loadById(user.getPortalRoleId()));
    }
    return roles;
  }
}
