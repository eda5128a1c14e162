/*
 * Sits in front of the plug-in document manager as an invocation handler. When a call's first
 * argument is an Id, it loads that plug-in and checks that the caller holds the document
 * permission for its vendor and handle before forwarding the call. Calls without a leading Id pass
 * straight through.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.manager.impl.PlugInDocumentManagerImpl;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.manager.PlugInDocumentPermission;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.security.SecurityUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxies the plugin document manager impl for handling plugin permissions.
 */
public class SecurityHandler implements InvocationHandler
{
  PlugInDocumentManagerImpl _impl;
  
  public SecurityHandler(PlugInDocumentManagerImpl impl)
  {
    _impl = impl;
  }
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
  {
    try
    {
      if(args != null && args.length > 0 && args[0] instanceof Id)
      {
        // Treat a leading Id argument as a PlugIn ID and check permission for its vendor/handle.
        Id pluginId = (Id)args[0];
        // If loading the plug-in or the permission check throws, that exception propagates and the
        // target method is never invoked.
        PlugIn pin = ((PlugInDbLoader)PlugInDbLoader.Default.getInstance()).loadById(pluginId, null);
        SecurityUtil.checkPermission(new PlugInDocumentPermission(pin.getVendorId(), pin.getHandle()));
      }

      return method.invoke(_impl, args);
    }
    catch(InvocationTargetException err)
    {
      // Rethrows the target's own exception, so callers see it unwrapped as if they had called the
      // manager directly.
      throw err.getCause();
    }
  }
}
