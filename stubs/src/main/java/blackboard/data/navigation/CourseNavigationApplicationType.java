// Stand-in for the host platform's course tool types: each names the navigation application of a course tool.
package blackboard.data.navigation;

public enum CourseNavigationApplicationType
{
  ANNOUNCEMENTS("announcements"),
  BLOGS("blogs"),
  CONTENT_AREA("content"),
  DISCUSSION_BOARD("discussion_board"),
  STAFF_INFORMATION("staff_information");

  private final String _application;

  CourseNavigationApplicationType(String application)
  {
    _application = application;
  }

  /** The navigation application's name. */
  public String getApplicationString()
  {
    return _application;
  }
}

