// Stand-in for the storage server's web application module: the URL prefix principals are shown under.
package com.bridelin.storageServer.api.webApplication;

public class WebApplicationModule
{
  private final String _prefix;

  public WebApplicationModule(String prefix)
  {
    _prefix = prefix;
  }

  public String getPrincipalServletOutPrefix()
  {
    return _prefix + "/principals";
  }
}
