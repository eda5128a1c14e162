package blackboard.cms.personalsettings;

/**
 * The home page kept in a user's settings no longer exists or cannot be read.
 */
public class HomePageNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;

  public HomePageNotFoundException(String message)
  {
    super(message);
  }
}
