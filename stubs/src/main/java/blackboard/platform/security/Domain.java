// Stand-in for the host platform's administrative domain: an id with the course and organization collections it covers.
package blackboard.platform.security;

import blackboard.persist.Id;

public class Domain
{
  private final Id _id;
  private final CourseCollection _courseCollection;
  private final CourseCollection _orgCollection;

  public Domain(Id id, CourseCollection courseCollection, CourseCollection orgCollection)
  {
    _id = id;
    _courseCollection = courseCollection;
    _orgCollection = orgCollection;
  }

  public Id getId()
  {
    return _id;
  }

  public CourseCollection getCourseCollection()
  {
    return _courseCollection;
  }

  public CourseCollection getOrgCollection()
  {
    return _orgCollection;
  }
}
