// Stand-in for the host platform's content loader: loads content items from the in-memory content store.
package blackboard.persist.content;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

import java.util.ArrayList;
import java.util.List;

public interface ContentDbLoader
{
  Content loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** The items directly below the item, in the order they were stored. */
  List<Content> loadChildren(Id parentId) throws KeyNotFoundException, PersistenceException;

  /**
   * The path from the top item of the item's tree down to the item itself, each with its release
   * status (as stored) for the user.
   */
  List<Content> loadPathAndStatus(Id contentId, Id userId, Id groupId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final ContentDbLoader INSTANCE = new ContentDbLoader()
    {
      @Override
      public Content loadById(Id id) throws KeyNotFoundException
      {
        return ContentStores.CONTENT.loadById(id);
      }

      @Override
      public List<Content> loadChildren(Id parentId)
      {
        return ContentStores.CONTENT.loadWhere(c -> Id.isValid(parentId) && parentId.equals(c.getParentId()));
      }

      @Override
      public List<Content> loadPathAndStatus(Id contentId, Id userId, Id groupId) throws KeyNotFoundException
      {
        List<Content> path = new ArrayList<>();
        Content content = loadById(contentId);
        path.add(0, content);
        while (Id.isValid(content.getParentId()) && ContentStores.CONTENT.contains(content.getParentId()))
        {
          content = loadById(content.getParentId());
          if (path.contains(content))
          {
            break;
          }
          path.add(0, content);
        }
        return path;
      }
    };

    public static ContentDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

