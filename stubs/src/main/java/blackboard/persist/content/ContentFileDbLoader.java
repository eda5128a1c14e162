// Stand-in for the host platform's content file loader: loads item files from the in-memory content store.
package blackboard.persist.content;

import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

import java.sql.Connection;
import java.util.List;

public interface ContentFileDbLoader
{
  ContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** The files of an item, in the order they were stored. */
  List<ContentFile> loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;

  /**
   * The files of an item. The connection is not used (the files are held in memory); the files
   * always come with their registry and their package children.
   */
  List<ContentFile> loadByContentId(Id contentId, Connection con, boolean heavy, boolean includeChildFiles)
    throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final ContentFileDbLoader INSTANCE = new ContentFileDbLoader()
    {
      @Override
      public ContentFile loadById(Id id) throws KeyNotFoundException
      {
        return ContentStores.CONTENT_FILES.loadById(id);
      }

      @Override
      public List<ContentFile> loadByContentId(Id contentId)
      {
        return ContentStores.CONTENT_FILES.loadWhere(f -> Id.isValid(contentId) && contentId.equals(f.getContentId()));
      }

      @Override
      public List<ContentFile> loadByContentId(Id contentId, Connection con, boolean heavy, boolean includeChildFiles)
      {
        return loadByContentId(contentId);
      }
    };

    public static ContentFileDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

