// Stand-in for the host platform's credential validation result: outcome, user and the provider that matched.
package blackboard.platform.authentication;

import blackboard.data.user.User;

public class ValidationSummary
{
  private final ValidationStatus _status;
  private final User _user;
  private final AuthenticationProvider _provider;

  public ValidationSummary(ValidationStatus status, User user, AuthenticationProvider provider)
  {
    _status = status;
    _user = user;
    _provider = provider;
  }

  public ValidationStatus getStatus()
  {
    return _status;
  }

  public User getUser()
  {
    return _user;
  }

  public AuthenticationProvider getMatchingAuthenticationProvider()
  {
    return _provider;
  }
}
