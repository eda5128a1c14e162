// Stand-in for the host platform's announcement persister: stores announcements in the in-memory announcement store.
package blackboard.persist.announcement;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.persist.PersistenceException;

public interface AnnouncementDbPersister
{
  void persist(Announcement announcement) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final AnnouncementDbPersister INSTANCE = a -> AnnouncementDbLoader.Default.ANNOUNCEMENTS.persist(a);

    public static AnnouncementDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
