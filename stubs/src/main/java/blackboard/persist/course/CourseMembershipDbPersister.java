// Stand-in for the host platform's course membership persister: stores enrolments and tells the registered persist listeners.
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseMembershipDbPersisterImpl;

public interface CourseMembershipDbPersister
{
  void persist(CourseMembership membership) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static CourseMembershipDbPersister getInstance() throws PersistenceException
    {
      return CourseMembershipDbPersisterImpl.INSTANCE;
    }
  }
}
