package blackboard.platform.contentsystem.service;

import blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImpl;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Hands out the one content system service. It is created and initialised on first use; the
 * host starts it afterwards with {@link ContentSystemServiceEx#serviceStartup()}.
 */
public class ContentSystemServiceExFactory
{
  private static volatile ContentSystemServiceEx _instance;

  private ContentSystemServiceExFactory()
  {
  }

  public static ContentSystemServiceEx getInstance()
  {
    ContentSystemServiceEx service = _instance;
    if (service == null)
    {
      synchronized (ContentSystemServiceExFactory.class)
      {
        service = _instance;
        if (service == null)
        {
          ContentSystemServiceImpl impl = new ContentSystemServiceImpl();
          impl.serviceInit(ConfigurationServiceFactory.getInstance());
          _instance = service = impl;
        }
      }
    }
    return service;
  }
}
