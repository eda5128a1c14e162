// Stand-in for the host platform's user resolver: resolves "@X@user.*@X@" tokens from a user.
package blackboard.util.resolver;

import blackboard.data.user.User;

public class UserResolver implements ResolverComponent
{
  private final User _user;

  public UserResolver(User user)
  {
    _user = user;
  }

  @Override
  public String getKey()
  {
    return "user";
  }

  @Override
  public String resolve(String attribute)
  {
    if (_user == null)
    {
      return "";
    }
    switch (attribute)
    {
      case "id":
        return _user.getId() == null ? "" : _user.getId().toExternalString();
      case "user_name":
      case "username":
        return _user.getUserName();
      case "given_name":
        return _user.getGivenName();
      case "family_name":
        return _user.getFamilyName();
      case "email":
        return _user.getEmailAddress();
      case "batch_uid":
        return _user.getBatchUid();
      default:
        return null;
    }
  }
}
