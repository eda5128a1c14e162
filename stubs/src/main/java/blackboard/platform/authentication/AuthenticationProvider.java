// Stand-in for the host platform's authentication provider: the named source that checked a user's credentials.
package blackboard.platform.authentication;

public class AuthenticationProvider
{
  private final String _name;

  public AuthenticationProvider(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }
}
