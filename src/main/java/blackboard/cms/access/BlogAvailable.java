/*
 * Decides blog availability: the constructor loads the blog, and getCourseId hands its course id
 * to the inherited isAvailable, which defers to that course and treats an invalid id as available.
 */
package blackboard.cms.access;

import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;

/**
 * Blog availability: a course blog is available when its course is.
 */
public class BlogAvailable extends CourseObjectAvailable
{
  private final Blog _blog;

  public BlogAvailable(Id blogId, Id userId) throws PersistenceException
  {
    super(blogId, userId);
    _blog = (Blog) blogId.loadObject();
  }

  @Override
  protected Id getCourseId()
  {
    return _blog.getCourseId();
  }

  @Override
  public String getAppName()
  {
    return CourseNavigationApplicationType.BLOGS.getApplicationString();
  }
}
