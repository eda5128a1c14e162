// Stand-in for the host platform's institution role loader: loads institution roles from the in-memory role store.
package blackboard.persist.role;

import java.sql.Connection;
import java.util.List;

import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.impl.PortalRoleDbLoaderImpl;

public interface PortalRoleDbLoader
{
  PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** Every institution role, in the order they were first stored. */
  List<PortalRole> loadAll() throws PersistenceException;

  /** Loads by the role's own key (its role id, e.g. "STUDENT"). */
  PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException;

  /** The user's primary institution role; KeyNotFoundException when the user has none. */
  PortalRole loadPrimaryRoleByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /** The user's primary institution role first, then the secondary ones; the connection is not used. */
  List<PortalRole> loadAllByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static PortalRoleDbLoader getInstance() throws PersistenceException
    {
      return PortalRoleDbLoaderImpl.INSTANCE;
    }
  }
}
