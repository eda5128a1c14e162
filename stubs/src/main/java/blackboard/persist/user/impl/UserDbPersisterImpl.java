// Stand-in for the host platform's user persister implementation: writes the host's users table and tells the registered user lifecycle listeners.
package blackboard.persist.user.impl;

import blackboard.data.ValidationException;
import blackboard.data.impl.HostJdbc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.StandInHost;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

import java.util.Calendar;

public class UserDbPersisterImpl implements UserDbPersister
{
  public static final UserDbPersisterImpl INSTANCE = new UserDbPersisterImpl();

  /** Registration key of the user lifecycle listeners. */
  public static final String LISTENER_KEY = "userLifecycleListener";

  @Override
  public void persist(User user) throws ValidationException, PersistenceException
  {
    if (user.getUserName() == null || user.getUserName().trim().isEmpty())
    {
      throw new ValidationException("A user needs a user name.");
    }
    if (!Id.isValid(user.getId()))
    {
      insertRow(user);
      UserLifecycleEvent event = new UserLifecycleEvent(BaseLifecycleEvent.EventType.CREATE, user.getId());
      event.addProperty(new ObjectLifecycleEventProperty("UserName", null, user.getUserName()));
      fire(event);
      return;
    }
    User old = UserDbLoaderImpl.INSTANCE.loadByIdIgnoreRowStatus(user.getId());
    Calendar now = Calendar.getInstance();
    user.setModifiedDate(now);
    HostJdbc.update("UPDATE users SET user_id = ?, batch_uid = ?, firstname = ?, middlename = ?, lastname = ?, email = ?, "
                    + "system_role = ?, portal_role_id = ?, available_ind = ?, row_status = ?, dtmodified = ? WHERE pk1 = ?",
                    false, user.getUserName(), user.getBatchUid(), user.getGivenName(), user.getMiddleName(),
                    user.getFamilyName(), user.getEmailAddress(), user.getSystemRole(), portalRole(user),
                    user.getIsAvailable(), user.getIsDeleted() ? 2 : 0, now, UserDbLoaderImpl.pk1(user.getId()));
    UserLifecycleEvent event = new UserLifecycleEvent(BaseLifecycleEvent.EventType.UPDATE, user.getId());
    if (!user.getUserName().equals(old.getUserName()))
    {
      event.addProperty(new ObjectLifecycleEventProperty("UserName", old.getUserName(), user.getUserName()));
    }
    fire(event);
  }

  /** Removes the user's row, so no loader finds it any more, and fires the delete event. */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    User old = UserDbLoaderImpl.INSTANCE.loadById(id);
    HostJdbc.update("DELETE FROM users WHERE pk1 = ?", false, UserDbLoaderImpl.pk1(id));
    UserLifecycleEvent event = new UserLifecycleEvent(BaseLifecycleEvent.EventType.DELETE, id);
    event.addProperty(new ObjectLifecycleEventProperty("UserName", old.getUserName(), null));
    fire(event);
  }

  void insertRow(User user) throws PersistenceException
  {
    Calendar now = Calendar.getInstance();
    if (user.getCreatedDate() == null)
    {
      user.setCreatedDate(now);
    }
    user.setModifiedDate(now);
    long pk1 = HostJdbc.update("INSERT INTO users (user_id, batch_uid, firstname, middlename, lastname, email, system_role, "
                               + "portal_role_id, available_ind, row_status, dtcreated, dtmodified) "
                               + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                               true, user.getUserName(), user.getBatchUid(), user.getGivenName(), user.getMiddleName(),
                               user.getFamilyName(), user.getEmailAddress(), user.getSystemRole(), portalRole(user),
                               user.getIsAvailable(), user.getIsDeleted() ? 2 : 0, user.getCreatedDate(), now);
    user.setId(new PkId(User.DATA_TYPE, pk1, 1));
  }

  private static String portalRole(User user)
  {
    return Id.isValid(user.getPortalRoleId()) ? user.getPortalRoleId().toExternalString() : null;
  }

  private static void fire(UserLifecycleEvent event)
  {
    for (String className : StandInHost.getRegisteredClassNames(LISTENER_KEY))
    {
      try
      {
        UserLifecycleEventListener l = StandInHost.newInstance(className);
        l.processEvent(event);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("User lifecycle listener " + className + " failed", e);
      }
    }
  }
}
