// Stand-in for the host platform's institution role loader implementation: keeps institution roles and users' secondary roles in memory.
package blackboard.persist.role.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

  /** The secondary institution roles of each user, by user Id. */
  private static final Map<Id, Set<Id>> SECONDARY_ROLES = new ConcurrentHashMap<>();

  /** Gives the user a secondary institution role. */
  public static void addSecondaryRole(Id userId, Id roleId)
  {
    SECONDARY_ROLES.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(roleId);
  }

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

  @Override
  public List<PortalRole> loadAllByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    Set<Id> roleIds = new LinkedHashSet<>();
    if (Id.isValid(user.getPortalRoleId()))
    {
      roleIds.add(user.getPortalRoleId());
    }
    Set<Id> secondary = SECONDARY_ROLES.get(userId);
    if (secondary != null)
    {
      roleIds.addAll(secondary);
    }
    List<PortalRole> roles = new ArrayList<>();
    for (Id roleId : roleIds)
    {
      if (ROLES.contains(roleId))
      {
        roles.add(ROLES.loadById(roleId));
      }
    }
    return roles;
  }
}
