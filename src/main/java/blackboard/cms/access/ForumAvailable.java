/*
 * Decides forum availability through two loads: the constructor loads the forum, and each
 * getCourseId call loads the forum's conference to reach the course that the inherited isAvailable
 * then checks.
 */
package blackboard.cms.access;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;

/**
 * Discussion forum availability: a forum is available when the course of its conference is.
 */
public class ForumAvailable extends CourseObjectAvailable
{
  private final Forum _forum;

  public ForumAvailable(Id forumId, Id userId) throws PersistenceException
  {
    super(forumId, userId);
    _forum = ForumDbLoader.Default.getInstance().loadById(forumId);
  }

  @Override
  protected Id getCourseId() throws PersistenceException
  {
    // The conference is loaded anew on every check; a PersistenceException raised here reaches the
    // base's isAvailable, which logs it and answers false.
    Conference conference = ConferenceManagerFactory.getInstance().loadById(_forum.getConferenceId());
    return conference.getCourseId();
  }

  @Override
  public String getAppName()
  {
    return CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString();
  }
}
