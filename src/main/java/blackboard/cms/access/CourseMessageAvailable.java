/*
 * Grants access to a course message's resources only when three things are available: its course,
 * the user account and the user's membership in that course. Link lookup falls back from the given
 * parent to the message's course when the parent has none.
 */
package blackboard.cms.access;

import blackboard.data.course.CourseMembership;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import java.util.List;

/**
 * Course message availability implementation that uses the course availability
 */
public class CourseMessageAvailable extends ObjectAvailableImpl
{
  private final CourseMessage _courseMessage;

  public CourseMessageAvailable(Id courseMessageId, Id userId) throws PersistenceException
  {
    super(courseMessageId, userId);
    // The message is fetched by both user and message Id, and its course Id drives every later
    // check and the link fallback.
    _courseMessage = CourseMessageDAO.get().loadByUserIdAndByMessageId(userId, courseMessageId, null);
  }

  @Override
  public boolean isAvailable()
  {
    try
    {
      // Each check returns early, so a course that is not available skips the user and membership
      // loads.
      CourseAvailable courseAvailable = new CourseAvailable(_courseMessage.getCourseId(), getUserId());
      if (!courseAvailable.isAvailable())
      {
        return false;
      }
      User user = UserDbLoader.Default.getInstance().loadById(getUserId());
      if (!user.getIsAvailable())
      {
        return false;
      }
      // A PersistenceException from any of the three loads is logged with the message's external
      // Id and yields false.
      CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(_courseMessage.getCourseId(), getUserId());
      return courseMembership.getIsAvailable();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to check resource available for course message " + _courseMessage.getId().toExternalString(), e);
      return false;
    }
  }

  @Override
  public List<CSResourceLink> loadResourceLinksByParentIdAndResourceIdAndRevisionId(Id parentId, String resourceId, int revisionId) throws PersistenceException
  {
    // Course links are used only when the parent has none; for example, zero links under the
    // message yields whatever links the course holds for that resource and revision.
    List<CSResourceLink> links = super.loadResourceLinksByParentIdAndResourceIdAndRevisionId(parentId, resourceId, revisionId);
    if(CollectionUtils.isEmpty(links))
    {
      // No links under the given parent, fall back to links under the message's course
      links = super.loadResourceLinksByParentIdAndResourceIdAndRevisionId(_courseMessage.getCourseId(), resourceId, revisionId);
    }
    return links;
  }
}
