// Stand-in for the host platform's user data service factory: hands out the one user data service.
package blackboard.platform.session;

public final class UserDataServiceFactory
{
  private static final UserDataService INSTANCE = new UserDataService();

  private UserDataServiceFactory()
  {
  }

  public static UserDataService getInstance()
  {
    return INSTANCE;
  }
}
