package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.Resource;

/**
 * The resources that a course links to, optionally only its files or only its folders.
 */
public class CourseLinkedResourceSearch
{
  private final Id _courseId;

  private final Resource.Type _type;

  public CourseLinkedResourceSearch(Id courseId)
  {
    this(courseId, null);
  }

  /**
   * @param courseId the linking course
   * @param type files or folders only, null for both
   */
  public CourseLinkedResourceSearch(Id courseId, Resource.Type type)
  {
    _courseId = courseId;
    _type = type;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Resource.Type getType()
  {
    return _type;
  }

  /**
   * @return the search for the course's links, ordered by resource and version so that links to
   *         the same resource come one after another
   */
  public ResourceLinkSearch buildResourceLinkSearch()
  {
    ResourceLinkSearch search = new ResourceLinkSearch(_courseId, null, null);
    search.addOrderBy(new ResourceLinkSearch.OrderBy(ResourceLinkSearch.OrderByField.ResourceId, true));
    search.addOrderBy(new ResourceLinkSearch.OrderBy(ResourceLinkSearch.OrderByField.ResourceVersion, true));
    return search;
  }
}
