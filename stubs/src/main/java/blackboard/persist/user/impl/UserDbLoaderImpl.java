// Stand-in for the host platform's user loader implementation: reads the host's users table.
package blackboard.persist.user.impl;

import blackboard.data.impl.HostJdbc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.user.UserDbLoaderEx;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads users from the users table through HostJdbc and turns each row into a User with map, which
 * also marks a nonzero row_status as deleted. Plain lookups keep only rows with row_status 0; the
 * IgnoreRowStatus ones drop that filter, and the by-name one orders by row_status. pk1 turns any
 * Id that is not a set PkId into KeyNotFoundException. A missing guest user is inserted on first
 * request.
 */
public class UserDbLoaderImpl implements UserDbLoaderEx
{
  public static final UserDbLoaderImpl INSTANCE = new UserDbLoaderImpl();

  static final String COLUMNS = "pk1, user_id, batch_uid, firstname, middlename, lastname, email, system_role, "
                                + "portal_role_id, available_ind, row_status, dtcreated, dtmodified";

  @Override
  public User loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM users WHERE pk1 = ? AND row_status = 0", UserDbLoaderImpl::map,
                             "User " + id, pk1(id));
  }

  @Override
  public User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM users WHERE pk1 = ?", UserDbLoaderImpl::map, "User " + id, pk1(id));
  }

  @Override
  public User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM users WHERE user_id = ? AND row_status = 0", UserDbLoaderImpl::map,
                             "User " + userName, userName);
  }

  @Override
  public User loadByUserNameFromDB(String userName) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserName(userName);
  }

  @Override
  public User loadByUserNameIgnoreRowStatus(String userName, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return HostJdbc.queryOne("SELECT " + COLUMNS + " FROM users WHERE user_id = ? ORDER BY row_status", UserDbLoaderImpl::map,
                             "User " + userName, userName);
  }

  /** The host always has its guest user; the stand-in stores it the first time it is asked for. */
  @Override
  public synchronized User loadGuestUser() throws KeyNotFoundException, PersistenceException
  {
    try
    {
      return loadByUserName(User.GUEST_USER_NAME);
    }
    catch (KeyNotFoundException e)
    {
      User guest = new User();
      guest.setUserName(User.GUEST_USER_NAME);
      guest.setGivenName("Guest");
      guest.setFamilyName("User");
      guest.setSystemRole(User.SystemRole.GUEST);
      UserDbPersisterImpl.INSTANCE.insertRow(guest);
      return guest;
    }
  }

  @Override
  public List<User> loadAll() throws PersistenceException
  {
    return HostJdbc.query("SELECT " + COLUMNS + " FROM users WHERE row_status = 0 ORDER BY pk1", UserDbLoaderImpl::map);
  }

  static long pk1(Id id) throws KeyNotFoundException
  {
    if (!(id instanceof PkId) || !id.isSet())
    {
      throw new KeyNotFoundException("No user for id " + id);
    }
    return ((PkId) id).getPk1();
  }

  static User map(ResultSet rs) throws SQLException, PersistenceException
  {
    User u = new User();
    u.setId(Id.generateId(User.DATA_TYPE, rs.getLong("pk1")));
    u.setUserName(rs.getString("user_id"));
    u.setBatchUid(rs.getString("batch_uid"));
    u.setGivenName(rs.getString("firstname"));
    u.setMiddleName(rs.getString("middlename"));
    u.setFamilyName(rs.getString("lastname"));
    u.setEmailAddress(rs.getString("email"));
    String role = rs.getString("system_role");
    u.setSystemRole(role == null ? User.SystemRole.NONE : User.SystemRole.valueOf(role));
    String portalRole = rs.getString("portal_role_id");
    if (portalRole != null)
    {
      u.setPortalRoleId(Id.generateId(blackboard.data.role.PortalRole.DATA_TYPE, portalRole));
    }
    u.setIsAvailable(HostJdbc.toBoolean(rs.getString("available_ind")));
    u.setIsDeleted(rs.getInt("row_status") != 0);
    u.setCreatedDate(HostJdbc.toCalendar(rs.getTimestamp("dtcreated")));
    u.setModifiedDate(HostJdbc.toCalendar(rs.getTimestamp("dtmodified")));
    return u;
  }
}
