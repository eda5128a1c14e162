// Stand-in for the host platform's profile helper: the kinds of avatar image a user has.
package blackboard.platform.user;

public final class MyPlacesUtil
{
  public enum AvatarType
  {
    /** Uploaded by the user. */
    user,
    /** Chosen from the system's images. */
    system
  }

  private MyPlacesUtil()
  {
  }
}
