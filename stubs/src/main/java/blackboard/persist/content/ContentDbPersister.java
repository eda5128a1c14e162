// Stand-in for the host platform's content persister: stores content items in the in-memory content store.
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

public interface ContentDbPersister
{
  void persist(Content content) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private static final ContentDbPersister INSTANCE = content -> ContentStores.CONTENT.persist(content);

    public static ContentDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

