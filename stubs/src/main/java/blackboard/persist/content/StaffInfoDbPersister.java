// Stand-in for the host platform's staff information persister: stores entries in the in-memory content store.
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

public interface StaffInfoDbPersister
{
  void persist(StaffInfo staffInfo) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final StaffInfoDbPersister INSTANCE = staffInfo -> ContentStores.STAFF_INFO.persist(staffInfo);

    public static StaffInfoDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
