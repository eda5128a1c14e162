// Stand-in for the host platform's conference persister: stores discussion boards in the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

public interface ConferenceDbPersister
{
  void persist(Conference conference) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final ConferenceDbPersister INSTANCE = c -> DiscussionBoardStores.CONFERENCES.persist(c);

    public static ConferenceDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
