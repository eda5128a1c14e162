// Stand-in for the host platform's course role: identifier and the names of a course membership role in courses and organizations.
package blackboard.platform.security;

public class CourseRole
{
  private final String _identifier;
  private final String _courseName;
  private final String _orgName;

  public CourseRole(String identifier, String courseName, String orgName)
  {
    _identifier = identifier;
    _courseName = courseName;
    _orgName = orgName;
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public String getOrgName()
  {
    return _orgName;
  }
}
