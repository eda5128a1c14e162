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

  /** Set while the service is being created, to catch a manager that asks for it too early. */
  private static boolean _creating;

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
          if (_creating)
          {
            throw new IllegalStateException("The content system service was asked for while it was being created");
          }
          _creating = true;
          try
          {
            ContentSystemServiceImpl impl = new ContentSystemServiceImpl();
            impl.serviceInit(ConfigurationServiceFactory.getInstance());
            _instance = service = impl;
          }
          finally
          {
            _creating = false;
          }
        }
      }
    }
    return service;
  }
}
