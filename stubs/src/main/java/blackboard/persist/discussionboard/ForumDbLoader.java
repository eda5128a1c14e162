// Stand-in for the host platform's forum loader: loads forums from the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

import java.util.List;

public interface ForumDbLoader
{
  Forum loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<Forum> loadByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final ForumDbLoader INSTANCE = new ForumDbLoader()
    {
      @Override
      public Forum loadById(Id id) throws KeyNotFoundException
      {
        return DiscussionBoardStores.FORUMS.loadById(id);
      }

      @Override
      public List<Forum> loadByConferenceId(Id conferenceId)
      {
        return DiscussionBoardStores.FORUMS.loadWhere(f -> Id.isValid(conferenceId) && conferenceId.equals(f.getConferenceId()));
      }
    };

    public static ForumDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

