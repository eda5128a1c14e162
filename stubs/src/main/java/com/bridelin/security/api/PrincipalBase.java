// Stand-in for the storage server's principal base class: id, display name, location and principal manager name.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

public abstract class PrincipalBase implements Principal
{
  private String _principalId;
  private String _id;
  private String _displayName;
  private String _location;
  private String _principalImplName;

  protected PrincipalBase()
  {
  }

  protected PrincipalBase(String principalId, String id, String displayName, String location)
  {
    _principalId = principalId;
    _id = id;
    _displayName = displayName;
    _location = location;
  }

  @Override
  public String getPrincipalID() throws BridelinException
  {
    return _principalId;
  }

  /** The principal id given at construction. */
  protected static String principalIdOf(PrincipalBase p)
  {
    return p._principalId;
  }

  @Override
  public String getID()
  {
    return _id;
  }

  @Override
  public String getDisplayName() throws BridelinException
  {
    return _displayName;
  }

  /** The display name in a language; the stand-in keeps one name for all languages. */
  public String getTranslatedDisplayName(String p_strLanguage) throws BridelinException
  {
    return getDisplayName();
  }

  public String getLocation()
  {
    return _location;
  }

  /** Name of the principal manager class that looks this principal up; null when none was set. */
  @Override
  public String getPrincipalImplName() throws BridelinException
  {
    return _principalImplName;
  }

  public void setPrincipalImplName(String name)
  {
    _principalImplName = name;
  }

  @Override
  public abstract String getPrincipalURL(BridelinServletContext p_context) throws BridelinException;
}
