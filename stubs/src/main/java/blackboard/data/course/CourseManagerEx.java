// Stand-in for the host platform's extended course manager: also runs course searches.
package blackboard.data.course;

import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseSearch;

import java.util.List;

public interface CourseManagerEx extends CourseManager
{
  List<Course> executeSearch(CourseSearch search) throws PersistenceException;
}
