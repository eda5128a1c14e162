// Stand-in for the host platform's privileged-action proxy: a proxy of an interface that calls straight through to the object.
package blackboard.platform.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PrivilegedActionInvocationHandler implements InvocationHandler
{
  private final Object _target;

  public PrivilegedActionInvocationHandler(Object target)
  {
    _target = target;
  }

  public static Object createProxy(Object target, Class<?>... interfaces)
  {
    ClassLoader cl = interfaces.length > 0 ? interfaces[0].getClassLoader() : target.getClass().getClassLoader();
    return Proxy.newProxyInstance(cl, interfaces, new PrivilegedActionInvocationHandler(target));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(_target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
