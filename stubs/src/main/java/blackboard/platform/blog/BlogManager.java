// Stand-in for the host platform's blog manager: blogs kept in memory by id.
package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BlogManager
{
  public static final class Factory
  {
    private static final BlogManager INSTANCE = new BlogManager();

    private Factory()
    {
    }

    public static BlogManager getInstance()
    {
      return INSTANCE;
    }
  }

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, Blog> _blogs = new ConcurrentHashMap<Id, Blog>();

  public Blog loadById(Id id) throws PersistenceException
  {
    Blog blog = id == null ? null : _blogs.get(id);
    if (blog == null)
    {
      throw new KeyNotFoundException("No blog " + id);
    }
    return blog;
  }

  public List<Blog> loadByCourseId(Id courseId) throws PersistenceException
  {
    List<Blog> result = new ArrayList<Blog>();
    for (Blog blog : _blogs.values())
    {
      if (blog.getCourseId().equals(courseId))
      {
        result.add(blog);
      }
    }
    return result;
  }

  public void save(Blog blog) throws PersistenceException
  {
    if (!Id.isValid(blog.getId()))
    {
      blog.setId(Id.generateId(Blog.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _blogs.put(blog.getId(), blog);
  }
}
