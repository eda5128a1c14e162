// Stand-in for the host platform's announcement loader: loads announcements from the in-memory announcement store.
package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;

import java.util.List;

/**
 * Announcements live in an in-memory store shared with the persister, not in the database the
 * platform's loader reads.
 */
public interface AnnouncementDbLoader
{
  Announcement loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<Announcement> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /** The announcements that the loader and {@link AnnouncementDbPersister} share. */
    static final MemoryObjectStore<Announcement> ANNOUNCEMENTS = new MemoryObjectStore<>(Announcement.DATA_TYPE, "Announcement");

    private static final AnnouncementDbLoader INSTANCE = new AnnouncementDbLoader()
    {
      @Override
      public Announcement loadById(Id id) throws KeyNotFoundException
      {
        return ANNOUNCEMENTS.loadById(id);
      }

      @Override
      public List<Announcement> loadByCourseId(Id courseId)
      {
        return ANNOUNCEMENTS.loadWhere(a -> Id.isValid(courseId) && courseId.equals(a.getCourseId()));
      }
    };

    public static AnnouncementDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
