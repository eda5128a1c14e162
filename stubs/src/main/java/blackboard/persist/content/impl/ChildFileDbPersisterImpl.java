// Stand-in for the host platform's package child file persister: stores child records (keyed by their content file's id) in memory.
package blackboard.persist.content.impl;

import blackboard.data.content.ChildFile;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

public class ChildFileDbPersisterImpl
{
  private static final ChildFileDbPersisterImpl INSTANCE = new ChildFileDbPersisterImpl();

  public static ChildFileDbPersisterImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * Stores the child record under its content file's id (which must be set) and lists it on its
   * parent package file, where that file is stored.
   */
  public void persist(ChildFile childFile) throws PersistenceException
  {
    if (!Id.isValid(childFile.getId()))
    {
      throw new PersistenceException("A child file needs the id of its content file.");
    }
    ContentStores.CHILD_FILES.persist(childFile);
    if (Id.isValid(childFile.getParentId()) && ContentStores.CONTENT_FILES.contains(childFile.getParentId()))
    {
      ContentFile parent = ContentStores.CONTENT_FILES.loadById(childFile.getParentId());
      if (!parent.getChildFiles().contains(childFile))
      {
        parent.getChildFiles().add(childFile);
      }
    }
  }
}

