/*
 * Decides availability of a staff information entry: the constructor loads the entry once, and the
 * inherited isAvailable defers to the course returned by getCourseId, or answers true when that id
 * is not valid.
 */
package blackboard.cms.access;

import blackboard.data.content.StaffInfo;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Staff information availability: an entry is available when its course is.
 */
public class StaffInfoAvailable extends CourseObjectAvailable
{
  private final StaffInfo _staffInfo;

  public StaffInfoAvailable(Id staffInfoId, Id userId) throws PersistenceException
  {
    super(staffInfoId, userId);
    _staffInfo = (StaffInfo) staffInfoId.loadObject();
  }

  @Override
  protected Id getCourseId()
  {
    return _staffInfo.getCourseId();
  }

  @Override
  public String getAppName()
  {
    return CourseNavigationApplicationType.STAFF_INFORMATION.getApplicationString();
  }
}
