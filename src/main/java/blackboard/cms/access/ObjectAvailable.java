package blackboard.cms.access;

/**
 * Availability of the object that links a content-system file (a content item, a forum, a course
 * message...) to the user it was created for.
 */
public interface ObjectAvailable
{
  /**
   * @return true when the object is available to the user.
   */
  boolean isAvailable();

  /**
   * @return the navigation application whose visibility the user also needs, or null for none.
   */
  String getAppName();
}
