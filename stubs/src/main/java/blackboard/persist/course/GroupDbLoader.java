// Stand-in for the host platform's course group loader: loads groups from the in-memory group store.
package blackboard.persist.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;

import java.util.List;

public interface GroupDbLoader
{
  Group loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<Group> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /** The groups that the loader and {@link GroupDbPersister} share. */
    static final MemoryObjectStore<Group> GROUPS = new MemoryObjectStore<>(Group.DATA_TYPE, "Group");

    private static final GroupDbLoader INSTANCE = new GroupDbLoader()
    {
      @Override
      public Group loadById(Id id) throws KeyNotFoundException
      {
        return GROUPS.loadById(id);
      }

      @Override
      public List<Group> loadByCourseId(Id courseId)
      {
        return GROUPS.loadWhere(g -> Id.isValid(courseId) && courseId.equals(g.getCourseId()));
      }
    };

    public static GroupDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}
