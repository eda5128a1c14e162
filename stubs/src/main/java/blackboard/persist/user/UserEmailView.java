// Stand-in for the host platform's user e-mail view: the id, user name and e-mail address of a recipient.
package blackboard.persist.user;

import blackboard.persist.Id;

public class UserEmailView
{
  private Id _id = Id.UNSET_ID;
  private String _userName;
  private String _emailAddress;

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName(String userName)
  {
    _userName = userName;
  }

  public String getEmailAddress()
  {
    return _emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    _emailAddress = emailAddress;
  }
}
