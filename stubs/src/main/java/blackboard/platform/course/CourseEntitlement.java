// Stand-in for the host platform's course entitlements: the course entitlements the component checks, answered by the security helper for the context user and course.
package blackboard.platform.course;

import blackboard.platform.security.SecurityUtil;

public enum CourseEntitlement
{
  VIEW_COURSE_CONTENT_DESIGNER("course.content.designer.VIEW"),
  CREATE_COURSE_CONTENT("course.content.CREATE"),
  MODIFY_COURSE_CONTENT("course.content.MODIFY");

  private final String _entitlement;

  CourseEntitlement(String entitlement)
  {
    _entitlement = entitlement;
  }

  public String getEntitlement()
  {
    return _entitlement;
  }

  /** True when the context user holds the entitlement in the context course. */
  public boolean isEntitled()
  {
    return SecurityUtil.userHasEntitlement(_entitlement);
  }
}
