// Stand-in for the host platform's forum persister: stores forums in the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

public interface ForumDbPersister
{
  void persist(Forum forum) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final ForumDbPersister INSTANCE = f -> DiscussionBoardStores.FORUMS.persist(f);

    public static ForumDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

