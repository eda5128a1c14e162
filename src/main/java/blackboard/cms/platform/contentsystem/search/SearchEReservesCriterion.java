package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.apis.DirectoryStructure;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.ContextManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits a search in the eReserves area to the eReserves folders ("/library/eReserves/&lt;course id&gt;")
 * of the courses the current user belongs to; the folder tests are joined with OR.
 */
public class SearchEReservesCriterion extends SearchJunctionCriterion
{
  public SearchEReservesCriterion()
  {
    super((List<SearchCriterion>)null, false);
    _childCriterion = new ArrayList<SearchCriterion>();
    // Membership is read once, for the user of the current context.
    for (Course crs : getMembership())
    {
      String location = DirectoryStructure.getPathForCourseEReserves(crs);
      // The folder itself, and what lies below it, but not a folder whose name merely starts the same.
      _childCriterion.add(new SearchCriterion(SearchCriterion.Attribute.FullPath, location, SearchCriterion.Operator.EQUALS));
      _childCriterion.add(new SearchCriterion(SearchCriterion.Attribute.FullPath,
                                              SearchPropertyFactory.formatWildcard(location + "/", 1),
                                              SearchCriterion.Operator.LIKE));
    }
  }

  private static List<Course> getMembership()
  {
    try
    {
      return CourseDbLoader.Default.getInstance().loadByUserId(ContextManagerFactory.getInstance().getContext()
          .getUserId());
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
