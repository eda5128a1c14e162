package blackboard.cms.access;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;

/**
 * Base of the availability of objects that belong to a course: such an object is available when
 * its course is. Objects without a course are always available.
 */
abstract class CourseObjectAvailable extends ObjectAvailableImpl
{
  private final Id _objectId;

  CourseObjectAvailable(Id objId, Id userId)
  {
    super(objId, userId);
    _objectId = objId;
  }

  /**
   * @return the id of the course the object belongs to, or null if it belongs to none.
   */
  protected abstract Id getCourseId() throws PersistenceException;

  @Override
  public boolean isAvailable()
  {
    try
    {
      Id courseId = getCourseId();
      if (!Id.isValid(courseId))
      {
        return true;
      }
      return new CourseAvailable(courseId, getUserId()).isAvailable();
    }
    catch (PersistenceException e)
    {
      // A load failure denies access.
      LogServiceFactory.getInstance().logError("Failed to check resource available for " + _objectId.toExternalString(), e);
      return false;
    }
  }
}
