// Stand-in for the host platform's asynchronous task: work the host runs off the request thread, with the request wrapper and context it started from.
package blackboard.platform.impl.services.task;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.servlet.processing.ProcessingRequestResponseWrapper;

import java.util.concurrent.Callable;

public abstract class AsyncTask implements Callable<Object>
{
  private Object _wrapper;
  private boolean _contextSet;

  public Object getWrapper()
  {
    return _wrapper;
  }

  public void setWrapper(Object wrapper)
  {
    _wrapper = wrapper;
  }

  /** Makes the wrapped request's context current on this thread (until releaseContext). */
  protected void setContext()
  {
    if (_wrapper instanceof ProcessingRequestResponseWrapper
        && ((ProcessingRequestResponseWrapper) _wrapper).getRequest() != null)
    {
      ContextManagerFactory.getInstance().setContext(((ProcessingRequestResponseWrapper) _wrapper).getRequest());
      _contextSet = true;
    }
  }

  protected void releaseContext()
  {
    if (_contextSet)
    {
      ContextManagerFactory.getInstance().releaseContext();
      _contextSet = false;
    }
  }
}
