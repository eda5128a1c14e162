// Stand-in for the host platform's file registry entry persister: edits the registry entries of content files held in memory.
package blackboard.persist.registry;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentStores;

public interface FileRegistryEntryDbPersister
{
  /** Removes the entry under the key from the content file's registry. */
  void deleteByKeyAndFileId(String key, Id fileId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private static final FileRegistryEntryDbPersister INSTANCE = (key, fileId) ->
      ContentStores.CONTENT_FILES.loadById(fileId).getRegistry().removeEntry(key);

    public static FileRegistryEntryDbPersister getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

