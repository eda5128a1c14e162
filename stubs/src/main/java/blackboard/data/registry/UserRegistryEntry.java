// Stand-in for the host platform's user registry entry: one named string value of one user.
package blackboard.data.registry;

import blackboard.data.BbObject;
import blackboard.persist.Id;

public class UserRegistryEntry extends BbObject
{
  private Id _userId;
  private String _key;
  private String _value;

  public UserRegistryEntry()
  {
  }

  public UserRegistryEntry(String key, String value)
  {
    _key = key;
    _value = value;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    _key = key;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
