// Stand-in for the host platform's course membership persister implementation: writes course_users and calls the registered persist listeners.
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.BaseCourseMembershipPersistListener;
import blackboard.data.course.CourseMembership;
import blackboard.data.impl.HostJdbc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.StandInHost;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;

public class CourseMembershipDbPersisterImpl implements CourseMembershipDbPersister
{
  public static final CourseMembershipDbPersisterImpl INSTANCE = new CourseMembershipDbPersisterImpl();

  /** Registration key of the course membership persist listeners. */
  public static final String LISTENER_KEY = "persistListener.courseMembership";

  @Override
  public void persist(CourseMembership cm) throws ValidationException, PersistenceException
  {
    if (!Id.isValid(cm.getCourseId()) || !Id.isValid(cm.getUserId()))
    {
      throw new ValidationException("A course membership needs a course and a user.");
    }
    Calendar now = Calendar.getInstance();
    cm.setModifiedDate(now);
    String role = (cm.getRole() == null ? CourseMembership.Role.STUDENT : cm.getRole()).getIdentifier();
    if (!Id.isValid(cm.getId()))
    {
      if (cm.getCreatedDate() == null)
      {
        cm.setCreatedDate(now);
      }
      long pk1 = HostJdbc.update("INSERT INTO course_users (crsmain_pk1, users_pk1, role, available_ind, row_status, dtcreated, "
                                 + "dtmodified) VALUES (?, ?, ?, ?, 0, ?, ?)",
                                 true, CourseMembershipDbLoaderImpl.pk1(cm.getCourseId(), "course"),
                                 CourseMembershipDbLoaderImpl.pk1(cm.getUserId(), "user"), role, cm.getIsAvailable(),
                                 cm.getCreatedDate(), now);
      cm.setId(new PkId(CourseMembership.DATA_TYPE, pk1, 1));
      for (BaseCourseMembershipPersistListener l : listeners())
      {
        try
        {
          l.onInsertCourseMembership(cm);
        }
        catch (RuntimeException e)
        {
          LogServiceFactory.getInstance().logError("Course membership listener failed", e);
        }
      }
      return;
    }
    CourseMembership old = CourseMembershipDbLoaderImpl.INSTANCE.loadById(cm.getId());
    HostJdbc.update("UPDATE course_users SET crsmain_pk1 = ?, users_pk1 = ?, role = ?, available_ind = ?, dtmodified = ? "
                    + "WHERE pk1 = ?",
                    false, CourseMembershipDbLoaderImpl.pk1(cm.getCourseId(), "course"),
                    CourseMembershipDbLoaderImpl.pk1(cm.getUserId(), "user"), role, cm.getIsAvailable(), now,
                    CourseMembershipDbLoaderImpl.pk1(cm.getId(), "course membership"));
    for (BaseCourseMembershipPersistListener l : listeners())
    {
      try
      {
        l.onUpdateCourseMembership(old, cm);
      }
      catch (RuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Course membership listener failed", e);
      }
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    CourseMembership old = CourseMembershipDbLoaderImpl.INSTANCE.loadById(id);
    HostJdbc.update("DELETE FROM course_users WHERE pk1 = ?", false, CourseMembershipDbLoaderImpl.pk1(id, "course membership"));
    for (BaseCourseMembershipPersistListener l : listeners())
    {
      try
      {
        l.onDeleteCourseMembership(old);
      }
      catch (RuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Course membership listener failed", e);
      }
    }
  }

  private static List<BaseCourseMembershipPersistListener> listeners()
  {
    List<BaseCourseMembershipPersistListener> result = new ArrayList<BaseCourseMembershipPersistListener>();
    for (String className : StandInHost.getRegisteredClassNames(LISTENER_KEY))
    {
      try
      {
        result.add(StandInHost.<BaseCourseMembershipPersistListener>newInstance(className));
      }
      catch (RuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Course membership listener " + className + " cannot be created", e);
      }
    }
    return result;
  }
}
