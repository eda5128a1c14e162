// Stand-in for the host platform's staff information loader: loads entries from the in-memory content store.
package blackboard.persist.content;

import blackboard.data.content.StaffInfo;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

import java.util.List;

/**
 * Staff entries come from an in-memory content store, not from the database the platform's loader
 * reads.
 */
public interface StaffInfoDbLoader
{
  StaffInfo loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<StaffInfo> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final StaffInfoDbLoader INSTANCE = new StaffInfoDbLoader()
    {
      @Override
      public StaffInfo loadById(Id id) throws KeyNotFoundException
      {
        return ContentStores.STAFF_INFO.loadById(id);
      }

      @Override
      public List<StaffInfo> loadByCourseId(Id courseId)
      {
        return ContentStores.STAFF_INFO.loadWhere(s -> Id.isValid(courseId) && courseId.equals(s.getCourseId()));
      }
    };

    public static StaffInfoDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
