package blackboard.platform.contentsystem.event;

import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;

/**
 * Tells that a content system resource got its first link from a course object, or lost its
 * last one.
 */
public interface ContentResourceLifecycleEventManager
{
  /**
   * A course object linked to the resource.
   *
   * @param resourceId permanent id of the resource
   * @param courseId the linking course, null where unknown
   */
  void fireLinked(String resourceId, Id courseId);

  /**
   * No course object links to the resource any more.
   *
   * @param resourceId permanent id of the resource
   * @param courseId the course that dropped the link, null where unknown
   */
  void fireUnlinked(String resourceId, Id courseId);

  /** Hands out the event manager. */
  final class Factory
  {
    private static final ContentResourceLifecycleEventManager INSTANCE = new LoggingEventManager();

    private Factory()
    {
    }

    public static ContentResourceLifecycleEventManager getInstance()
    {
      return INSTANCE;
    }

    /** Writes each event to the host's log. */
    private static final class LoggingEventManager implements ContentResourceLifecycleEventManager
    {
      @Override
      public void fireLinked(String resourceId, Id courseId)
      {
        LogServiceFactory.getInstance().logDebug("Content resource linked: " + resourceId + (courseId == null ? "" : " by course " + courseId));
      }

      @Override
      public void fireUnlinked(String resourceId, Id courseId)
      {
        LogServiceFactory.getInstance().logDebug("Content resource unlinked: " + resourceId + (courseId == null ? "" : " from course " + courseId));
      }
    }
  }
}
