// Stand-in for the host platform's course membership persist listener base: no-op callbacks the membership persister calls.
package blackboard.data.course;

public abstract class BaseCourseMembershipPersistListener
{
  public void onInsertCourseMembership(CourseMembership courseMembership)
  {
  }

  public void onUpdateCourseMembership(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
  {
  }

  public void onDeleteCourseMembership(CourseMembership courseMembership)
  {
  }

  protected boolean roleChanged(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
  {
    if (oldCourseMembership == null || newCourseMembership == null)
    {
      return oldCourseMembership != newCourseMembership;
    }
    return oldCourseMembership.getRole() != newCourseMembership.getRole();
  }
}
