// Stand-in for the storage server's user principal base class: user data, home directory and stored group memberships.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.Date;

public abstract class UserBase extends PrincipalBase
{
  private final String _userId;
  private String _homeDirectoryName;
  private VirtualServer _homeDirectoryVirtualServer;
  private String _languageCode;
  private String _timezone;
  private String _emailAddress;

  protected UserBase(String principalId, String userId, String emailAddress)
  {
    super(principalId, userId, userId, null);
    _userId = userId;
    _emailAddress = emailAddress;
  }

  protected UserBase(String principalId, String userId, String displayName, String location,
                     VirtualServer homeVirtualServer, String homeDirectoryName, String languageCode,
                     int passwordFormat, String timezone, String emailAddress, String password,
                     Date created, Date lastLogin, byte[] data)
  {
    super(principalId, userId, displayName, location);
    _userId = userId;
    _homeDirectoryVirtualServer = homeVirtualServer;
    _homeDirectoryName = homeDirectoryName;
    _languageCode = languageCode;
    _timezone = timezone;
    _emailAddress = emailAddress;
  }

  @Override
  public String getPrincipalID()
  {
    return principalIdOf(this);
  }

  @Override
  public String getID()
  {
    return _userId;
  }

  public String getEmailAddress()
  {
    return _emailAddress;
  }

  public String getLanguageCode()
  {
    return _languageCode;
  }

  public String getTimezone()
  {
    return _timezone;
  }

  public String getHomeDirectoryName() throws BridelinException
  {
    return _homeDirectoryName;
  }

  public VirtualServer getHomeDirectoryVirtualServer() throws BridelinException
  {
    return _homeDirectoryVirtualServer;
  }

  /** The user's home directory where it is set, exists and the context may read it; else null. */
  public FileSystemDirectory getHomeDirectory(Context context) throws BridelinException
  {
    String name = getHomeDirectoryName();
    if (name == null)
    {
      return null;
    }
    FileSystemEntry entry = FileSystem.findEntry(getHomeDirectoryVirtualServer(), name, false, context);
    return entry instanceof FileSystemDirectory ? (FileSystemDirectory) entry : null;
  }

  public void setHomeDirectory(String homeDirectoryName, VirtualServer virtualServer) throws BridelinException
  {
    _homeDirectoryName = homeDirectoryName;
    _homeDirectoryVirtualServer = virtualServer;
    PrincipalManager.remember(this);
  }

  /** Principal ids of the groups the server itself records for this user (none in the stand-in). */
  public String[] getGroupMembership() throws BridelinException
  {
    return PrincipalManager.storedGroupMembership(getPrincipalID());
  }

  /** All group principal ids of the user, as the subclass reports them. */
  public String[] getUserGroupMembership() throws BridelinException
  {
    return getGroupMembership();
  }
}
