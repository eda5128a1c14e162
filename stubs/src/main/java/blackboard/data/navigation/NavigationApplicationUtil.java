// Stand-in for the host platform's navigation application helper: whether system tools are on and course tools shown; no course hides a tool.
package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;

public class NavigationApplicationUtil
{
  /**
   * True when the system has the navigation application (by application name) and any bit of its
   * enabled mask is on; false where no such application is stored.
   */
  public static boolean isSysAppEnabled(String application)
  {
    try
    {
      NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(application);
      return app.getIsEnabledMask() != null && app.getIsEnabledMask().getMask() != 0;
    }
    catch (PersistenceException e)
    {
      return false;
    }
  }

  /** True when the course's tool is shown to the user: always, as no course hides a tool. */
  public static boolean isCourseAppVisibleToUser(Course course, User user, CourseMembership membership, String application)
  {
    return true;
  }
}

