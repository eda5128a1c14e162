// Stand-in for the storage server's user credentials: the user name and password a request gave.
package com.bridelin.util.api;

public class UserAuthInfo
{
  private final String _userName;
  private final String _password;

  public UserAuthInfo(String userName, String password)
  {
    _userName = userName;
    _password = password;
  }

  public String getUserName() { return _userName; }
  public String getPassword() { return _password; }
}
