// Stand-in for the host platform's course search: one page of the courses of a service level, run by the course manager.
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.impl.mapping.DbObjectMap;

public class CourseSearch
{
  /** The paging switch of the search's query. */
  public static class SearchQuery
  {
    private boolean _usePaging;

    public boolean getUsePaging()
    {
      return _usePaging;
    }

    public void setUsePaging(boolean usePaging)
    {
      _usePaging = usePaging;
    }
  }

  private final Course.ServiceLevel _serviceLevel;
  private final boolean _availableOnly;
  private final int _offset;
  private final int _count;
  private final SearchQuery _query = new SearchQuery();
  private DbObjectMap _map;

  private CourseSearch(Course.ServiceLevel serviceLevel, boolean availableOnly, int offset, int count)
  {
    _serviceLevel = serviceLevel;
    _availableOnly = availableOnly;
    _offset = offset;
    _count = count;
  }

  /** All courses of the service level (only available ones when asked), from the offset, count at most when paging is on. */
  public static CourseSearch getAllSearchByOffset(Course.ServiceLevel serviceLevel, boolean availableOnly, int offset, int count)
  {
    return new CourseSearch(serviceLevel, availableOnly, offset, count);
  }

  public Course.ServiceLevel getServiceLevel()
  {
    return _serviceLevel;
  }

  public boolean getAvailableOnly()
  {
    return _availableOnly;
  }

  public int getOffset()
  {
    return _offset;
  }

  public int getCount()
  {
    return _count;
  }

  public SearchQuery getQuery()
  {
    return _query;
  }

  public DbObjectMap getDbObjectMap()
  {
    return _map;
  }

  public void setDbObjectMap(DbObjectMap map)
  {
    _map = map;
  }
}
