// Stand-in for the host platform's discussion message persister: stores messages in the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

public interface MessageDbPersister
{
  /** Stores the message itself; its replies are stored on their own. */
  void persist(Message message) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final MessageDbPersister INSTANCE = m -> DiscussionBoardStores.MESSAGES.persist(m);

    public static MessageDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

