// Stand-in for the host platform's conference loader: loads discussion boards from the in-memory discussion board store.
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.DiscussionBoardStores;

import java.util.List;

public interface ConferenceDbLoader
{
  Conference loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** All the course's conferences (the course board and its groups' boards). */
  List<Conference> loadAllByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final ConferenceDbLoader INSTANCE = new ConferenceDbLoader()
    {
      @Override
      public Conference loadById(Id id) throws KeyNotFoundException
      {
        return DiscussionBoardStores.CONFERENCES.loadById(id);
      }

      @Override
      public List<Conference> loadAllByCourseId(Id courseId)
      {
        return DiscussionBoardStores.CONFERENCES.loadWhere(c -> Id.isValid(courseId) && courseId.equals(c.getCourseId()));
      }
    };

    public static ConferenceDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

