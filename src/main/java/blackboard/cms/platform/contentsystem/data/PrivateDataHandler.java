package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.platform.contentsystem.data.Resource;

import com.bridelin.security.api.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxy handler that invokes methods on a resource with the Bridelin security manager overridden.
 */
public class PrivateDataHandler implements InvocationHandler
{
    /**
     * Every method called on the proxy is forwarded to this object.
     */
    @SuppressWarnings("rawtypes")
    Resource target;

    /**
     * Create a PrivateDataHandler object for creating dynamic proxies.
     * @param obj object to be proxied
     */
    @SuppressWarnings("rawtypes")
    public PrivateDataHandler(Resource obj)
    {
        target = obj;
    }

    /**
     * Invoke a method on the object being proxied.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Declared outside the try so the finally block can release it. It is still null there if
        // getContext throws.
        Context bridelinContext = null;
        try
        {
            bridelinContext = BridelinContextUtil.getContext();

            BridelinContextUtil.overrideSecurityManager(bridelinContext);

            // The target runs with the Bridelin security manager overridden for the whole call.
            return method.invoke(target, args);
        }
        catch (InvocationTargetException err)
        {
            // Unwrapping means callers see the target's own exception, not the reflection wrapper.
            throw err.getCause();
        }
        finally
        {
            // This runs on success and on failure, so the override never outlives the call.
            BridelinContextUtil.releaseContext(bridelinContext);
            BridelinContextUtil.restoreSecurityManager(bridelinContext);
        }
    }

    /**
     * Get a proxy instance
     * @param interf interface that the object must implement for proxying
     * @param obj object to be proxied
     * @return proxy (using a unchecked cast to the object it proxies)
     */
    @SuppressWarnings("unchecked")
    public static <T extends Resource> T getProxyInstance(Class<T> interf, T obj)
    {
        // The proxy implements only interf, so it cannot be cast to obj's concrete class. It uses
        // obj's class loader.
        return (T) Proxy.newProxyInstance(obj.getClass().getClassLoader(), new Class[]
        { interf }, new PrivateDataHandler(obj));
    }
}
