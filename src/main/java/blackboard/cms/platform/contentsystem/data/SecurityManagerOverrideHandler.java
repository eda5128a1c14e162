/*
 * Wraps the private document manager so that each call runs with the Bridelin security manager
 * overridden on the current context. A call that throws rolls the context back. Every call, failed
 * or not, ends by releasing the context and restoring the security manager.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.platform.contentsystem.manager.impl.PrivateDocumentManagerImpl;
import blackboard.cms.bridelin.BridelinContextUtil;

import com.bridelin.security.api.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy invocation handler that runs calls with the Bridelin security manager overridden and rolls the
 * context back when a call fails.
 */
public class SecurityManagerOverrideHandler implements InvocationHandler
{
  PrivateDocumentManagerImpl _impl;
  
  public SecurityManagerOverrideHandler(PrivateDocumentManagerImpl impl)
  {
    _impl = impl;
  }
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
  {
    Context context = BridelinContextUtil.getContext();
    // Becomes true only after the target returns normally, so any exception leads to a rollback in
    // the finally block.
    boolean contextCommitSucceed = false;
    BridelinContextUtil.overrideSecurityManager(context);
    Object o = null;
    try
    {
      o = method.invoke(_impl, args);
      contextCommitSucceed = true;
    }
    catch(InvocationTargetException err)
    {
      throw err.getCause();
    }
    finally
    {
      if(!contextCommitSucceed)
      {
        // Rollback errors are ignored so that the target's original exception is the one that
        // propagates.
        try
        {
          context.rollbackContext();
        }
        catch(Exception err)
        {
        }
      }
      // Runs on every path, after any rollback, so the context is released and the manager
      // restored even when the call fails.
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
    
    return o;
  }
}
