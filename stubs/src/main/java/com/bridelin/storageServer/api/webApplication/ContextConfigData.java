// Stand-in for the storage server's servlet configuration of a context: the URL prefix it serves under.
package com.bridelin.storageServer.api.webApplication;

public class ContextConfigData
{
  private final String _prefix;

  public ContextConfigData(String prefix)
  {
    _prefix = prefix == null ? "" : prefix;
  }

  public String getPrefix()
  {
    return _prefix;
  }
}
