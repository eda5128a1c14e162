/*
 * Decides announcement availability: the constructor loads the announcement once, and the
 * inherited isAvailable takes its course id from getCourseId, answering true when that id is not
 * valid.
 */
package blackboard.cms.access;

import blackboard.data.announcement.Announcement;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Announcement availability: a course announcement is available when its course is; system
 * announcements always are.
 */
public class AnnouncementAvailable extends CourseObjectAvailable
{
  private final Announcement _announcement;

  public AnnouncementAvailable(Id announcementId, Id userId) throws PersistenceException
  {
    super(announcementId, userId);
    // The cast assumes the id names an announcement; an id of another object type fails here with
    // a ClassCastException.
    _announcement = (Announcement) announcementId.loadObject();
  }

  @Override
  protected Id getCourseId()
  {
    return _announcement.getCourseId();
  }

  @Override
  public String getAppName()
  {
    return CourseNavigationApplicationType.ANNOUNCEMENTS.getApplicationString();
  }
}
