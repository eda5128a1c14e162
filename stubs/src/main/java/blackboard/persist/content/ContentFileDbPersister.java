// Stand-in for the host platform's content file persister: stores item files in the in-memory content store.
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.ContentFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

public interface ContentFileDbPersister
{
  void persist(ContentFile contentFile) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final ContentFileDbPersister INSTANCE = contentFile -> ContentStores.CONTENT_FILES.persist(contentFile);

    public static ContentFileDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

