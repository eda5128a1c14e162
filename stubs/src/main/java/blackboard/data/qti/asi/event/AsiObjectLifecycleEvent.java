// Stand-in for the host platform's assessment object lifecycle event: an assessment object of a course was created, updated or deleted.
package blackboard.data.qti.asi.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

public class AsiObjectLifecycleEvent extends BaseLifecycleEvent
{
  private final Id _courseId;
  private final Id _asiObjectId;

  public AsiObjectLifecycleEvent(EventType eventType, Id courseId, Id asiObjectId)
  {
    super(eventType);
    _courseId = courseId;
    _asiObjectId = asiObjectId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getAsiObjectId()
  {
    return _asiObjectId;
  }
}
