// Stand-in for the host platform's course menu loader: loads course menu entries from the in-memory menu store.
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.MemoryObjectStore;

import java.util.List;

public interface CourseTocDbLoader
{
  CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** The course's menu entries, in the order they were stored. */
  List<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /** The menu entry that points at the content area or item. */
  CourseToc loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /** The menu entries that the loader and {@link CourseTocDbPersister} share. */
    static final MemoryObjectStore<CourseToc> TOCS = new MemoryObjectStore<>(CourseToc.DATA_TYPE, "Course menu entry");

    private static final CourseTocDbLoader INSTANCE = new CourseTocDbLoader()
    {
      @Override
      public CourseToc loadById(Id id) throws KeyNotFoundException
      {
        return TOCS.loadById(id);
      }

      @Override
      public List<CourseToc> loadByCourseId(Id courseId)
      {
        return TOCS.loadWhere(t -> Id.isValid(courseId) && courseId.equals(t.getCourseId()));
      }

      @Override
      public CourseToc loadByContentId(Id contentId) throws KeyNotFoundException
      {
        List<CourseToc> tocs = TOCS.loadWhere(t -> Id.isValid(contentId) && contentId.equals(t.getContentId()));
        if (tocs.isEmpty())
        {
          throw new KeyNotFoundException("No course menu entry for content " + (contentId == null ? null : contentId.toExternalString()));
        }
        return tocs.get(0);
      }
    };

    public static CourseTocDbLoader getInstance() throws PersistenceException
    {
      return INSTANCE;
    }
  }
}

