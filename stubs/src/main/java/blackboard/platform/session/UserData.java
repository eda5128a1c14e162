// Stand-in for the host platform's user data item: a key, its value and the scope it is kept in.
package blackboard.platform.session;

public class UserData
{
  private final String _key;
  private String _value;
  private final UserDataService.Scope _scope;

  public UserData(String key, String value, UserDataService.Scope scope)
  {
    _key = key;
    _value = value;
    _scope = scope;
  }

  public String getKey()
  {
    return _key;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  public UserDataService.Scope getScope()
  {
    return _scope;
  }
}
