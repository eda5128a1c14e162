// Stand-in for the host platform's navigation application helper: whether system and course tools are on and shown.
package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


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

  /** Per course (by external id), the applications its instructors have hidden. */
  private static final Map<String, Set<String>> HIDDEN_COURSE_APPS = new ConcurrentHashMap<>();

  /** Shows or hides a course's tool (by navigation application name) for its users. */
  public static void setCourseAppVisible(Id courseId, String application, boolean visible)
  {
    Set<String> hidden = HIDDEN_COURSE_APPS.computeIfAbsent(courseId.toExternalString(), k -> ConcurrentHashMap.newKeySet());
    if (visible)
    {
      hidden.remove(application);
    }
    else
    {
      hidden.add(application);
    }
  }

  /**
   * True when the course's tool is shown to the user: the tool is not hidden in the course, or
   * the user is a member who may see hidden tools (instructor, teaching assistant, course builder).
   */
  public static boolean isCourseAppVisibleToUser(Course course, User user, CourseMembership membership, String application)
  {
    Set<String> hidden = HIDDEN_COURSE_APPS.get(course.getId().toExternalString());
    if (hidden == null || !hidden.contains(application))
    {
      return true;
    }
    CourseMembership.Role role = membership == null ? null : membership.getRole();
    return role == CourseMembership.Role.INSTRUCTOR || role == CourseMembership.Role.TEACHING_ASSISTANT
           || role == CourseMembership.Role.COURSE_BUILDER;

  }
}

