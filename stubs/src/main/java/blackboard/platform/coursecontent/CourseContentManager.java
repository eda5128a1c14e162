// Stand-in for the host platform's course content manager: whether a user may read a course's content without editing it.
package blackboard.platform.coursecontent;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.security.SecurityUtil;

public class CourseContentManager
{
  CourseContentManager()
  {
  }

  /** Administrators and available members of the course may read its content. */
  public boolean isAllowedReadonlyContentAccess(Course course, Content content, User user, CourseMembership membership,
                                                boolean checkContentAvailability)
  {
    if (user == null || course == null)
    {
      return false;
    }
    if (SecurityUtil.isSystemAdmin(user))
    {
      return true;
    }
    return membership != null && membership.getIsAvailable();
  }
}
