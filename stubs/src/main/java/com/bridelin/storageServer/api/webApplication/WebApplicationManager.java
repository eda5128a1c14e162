// Stand-in for the storage server's web application manager: the module of a servlet configuration.
package com.bridelin.storageServer.api.webApplication;

public class WebApplicationManager
{
  public static WebApplicationModule getWebApplicationModuleFromContextConfig(ContextConfigData config)
  {
    return new WebApplicationModule(config == null ? "" : config.getPrefix());
  }
}
