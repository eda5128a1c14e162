// Stand-in for the host platform's discussion message loader: loads message threads from the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

import java.util.List;

public interface MessageDbLoader
{
  /** The message with its replies. */
  Message loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** The first messages of the forum's threads, each with its replies (and theirs, down the thread). */
  List<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final MessageDbLoader INSTANCE = new MessageDbLoader()
    {
      @Override
      public Message loadById(Id id) throws KeyNotFoundException
      {
        Message message = DiscussionBoardStores.MESSAGES.loadById(id);
        attachResponses(message, 0);
        return message;
      }

      @Override
      public List<Message> loadAllByForumId(Id forumId)
      {
        List<Message> threads = DiscussionBoardStores.MESSAGES.loadWhere(m -> Id.isValid(forumId) && forumId.equals(m.getForumId())
                                                                                && !Id.isValid(m.getParentId()));
        for (Message message : threads)
        {
          attachResponses(message, 0);
        }
        return threads;
      }

      private void attachResponses(Message message, int depth)
      {
        Id id = message.getId();
        List<Message> responses = DiscussionBoardStores.MESSAGES.loadWhere(m -> id.equals(m.getParentId()) && m != message);
        message.setResponses(responses);
        if (depth < 1000)
        {
          for (Message response : responses)
          {
            attachResponses(response, depth + 1);
          }
        }
      }
    };

    public static MessageDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

