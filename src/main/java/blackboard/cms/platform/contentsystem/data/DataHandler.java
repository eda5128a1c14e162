package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.platform.contentsystem.data.Resource;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler for the resources the document managers hand out. Calls are forwarded to the
 * resource; when a security manager was given (e.g. the grant-all one for a file reached through an
 * available link), each call runs with that manager in place on the thread's storage context.
 */
public class DataHandler implements InvocationHandler
{
  private final Resource _target;
  private final FileSystemSecurityManager6 _secMgr;

  public DataHandler(Resource obj)
  {
    this(obj, null);
  }

  public DataHandler(Resource obj, FileSystemSecurityManager6 secMgr)
  {
    _target = obj;
    _secMgr = secMgr;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (_secMgr == null)
    {
      return call(method, args);
    }

    Context ctx = BridelinContextUtil.getContext();
    try
    {
      BridelinContextUtil.overrideSecurityManager(ctx, _secMgr);
      return call(method, args);
    }
    finally
    {
      // Released before the manager is restored, as the other handlers do.
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  private Object call(Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(_target, args);
    }
    catch (InvocationTargetException err)
    {
      // Callers see the resource's own exception.
      throw err.getCause();
    }
  }
}
