// Stand-in for the host platform's blog entry manager: blog entries kept in memory by id.
package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BlogEntryManager
{
  public static final class Factory
  {
    private static final BlogEntryManager INSTANCE = new BlogEntryManager();

    private Factory()
    {
    }

    public static BlogEntryManager getInstance()
    {
      return INSTANCE;
    }
  }

  private final AtomicLong _nextId = new AtomicLong(1);
  private final Map<Id, BlogEntry> _entries = new ConcurrentHashMap<Id, BlogEntry>();

  public List<BlogEntry> loadByBlogId(Id blogId) throws PersistenceException
  {
    List<BlogEntry> result = new ArrayList<BlogEntry>();
    for (BlogEntry entry : _entries.values())
    {
      if (entry.getBlogId().equals(blogId))
      {
        result.add(entry);
      }
    }
    return result;
  }

  public void save(BlogEntry entry) throws PersistenceException
  {
    if (!Id.isValid(entry.getId()))
    {
      entry.setId(Id.generateId(BlogEntry.DATA_TYPE, _nextId.getAndIncrement()));
    }
    _entries.put(entry.getId(), entry);
  }
}
