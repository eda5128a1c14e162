// Stand-in for the host platform's package child file loader: the child record of a content file, from the in-memory store.
package blackboard.persist.content.impl;

import blackboard.data.content.ChildFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

public class ChildFileDbLoaderImpl
{
  private static final ChildFileDbLoaderImpl INSTANCE = new ChildFileDbLoaderImpl();

  public static ChildFileDbLoaderImpl getInstance()
  {
    return INSTANCE;
  }

  /** The child record of the content file with this id. */
  public ChildFile loadById(Id contentFileId) throws KeyNotFoundException, PersistenceException
  {
    return ContentStores.CHILD_FILES.loadById(contentFileId);
  }
}

