package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.context.ContextManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Criterion used to determine what courses a user is a member of and includes
 * the marked entries for all user membership within a given search result set.
 */
public class SearchMembershipCriterion extends SearchJunctionCriterion
{
  public SearchMembershipCriterion(Course.ServiceLevel serviceLevel)
  {
    this(serviceLevel, true);
  }
  
  public SearchMembershipCriterion(Course.ServiceLevel serviceLevel, boolean considerAvailability)
  { 
    //Initialize base class without a criterion list.
    super((List<SearchCriterion>)null, false);
    
    //Retrieve membership information for the active user context.
    _childCriterion = new ArrayList<SearchCriterion>();
    // Membership is read once, here, for the user of the current context, so later context changes
    // don't alter this criterion; a load failure makes the constructor throw.
    List<Course> crsList = getMembership(serviceLevel, considerAvailability);
    buildCriterionList(crsList);
  }
  
  private List<Course> getMembership(Course.ServiceLevel level, boolean considerAvailability)    
  {
    try
    {
      return ((CourseDbLoaderEx)CourseDbLoaderEx.Default.getInstance()).loadByUserIdAndServiceLevel
        (ContextManagerFactory.getInstance().getContext().getUserId(), level, considerAvailability);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  private void buildCriterionList(List<Course> courses)
  {
    for (Course crs : courses)
    {
      StringBuilder crsLocation = new StringBuilder();        
      
      // Only FULL courses map to the Courses top-level directory; every other service level maps
      // to Orgs.
      if (crs.getServiceLevelType() == Course.ServiceLevel.FULL)
        crsLocation.append(BridelinData.Courses.getTLDName());
      else
        crsLocation.append(BridelinData.Orgs.getTLDName());
      
      crsLocation.append("/");
      crsLocation.append(crs.getCourseId());

      // Two criteria on the full path per course, built from the top-level name, "/" and the course
      // ID: the course folder itself and what lies below it, not a course whose ID merely starts the
      // same; a user with no courses leaves the list empty.
      _childCriterion.add(new SearchCriterion(SearchCriterion.Attribute.FullPath, crsLocation.toString(), SearchCriterion.Operator.EQUALS));
      _childCriterion.add(new SearchCriterion(SearchCriterion.Attribute.FullPath, 
        SearchPropertyFactory.formatWildcard(crsLocation.toString() + "/", 1), SearchCriterion.Operator.LIKE));
    }
  }
}
