/*
 * Flushes the cached Bridelin user when a course membership is inserted or its role changes, but
 * only if that membership belongs to the user of the current request context, so other users'
 * membership changes leave the session cache untouched.
 */
package blackboard.cms.bridelin.impl;

import blackboard.data.course.BaseCourseMembershipPersistListener;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

public class BridelinCourseMembershipPersistListener extends BaseCourseMembershipPersistListener
{

  public void onUpdateCourseMembership(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
  {
    // Updates that keep the same role need no flush; inserts skip this check and always go on to
    // the user comparison.
    if(roleChanged(oldCourseMembership, newCourseMembership))
    {
      flushBridelinUserCacheIfNeeded(newCourseMembership);
    }
  }

  public void onInsertCourseMembership(CourseMembership courseMembership)
  {
    flushBridelinUserCacheIfNeeded(courseMembership);
  }

  private void flushBridelinUserCacheIfNeeded(CourseMembership courseMembership)
  {
    final User contextUser = ContextManagerFactory.getInstance().getContext().getUser();
    // A null context user means no flush happens.
    if(contextUser != null && courseMembership.getUserId().equals(contextUser.getId()))
    {
      BlackboardUser.flushCache(contextUser);
    }
  }
}
