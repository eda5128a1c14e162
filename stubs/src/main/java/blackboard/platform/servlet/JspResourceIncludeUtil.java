// Stand-in for the host platform's page resource collector: the per-thread list of scripts and styles a page includes.
package blackboard.platform.servlet;

import java.util.ArrayList;
import java.util.List;

public class JspResourceIncludeUtil
{
  private static final ThreadLocal<JspResourceIncludeUtil> INSTANCE = new ThreadLocal<JspResourceIncludeUtil>();

  private final List<String> _resources = new ArrayList<String>();

  /** The current thread's collector, made on first use. */
  public static JspResourceIncludeUtil getThreadInstance()
  {
    JspResourceIncludeUtil util = INSTANCE.get();
    if (util == null)
    {
      util = new JspResourceIncludeUtil();
      INSTANCE.set(util);
    }
    return util;
  }

  /** Puts a collector back as the thread's (null clears it). */
  public static void restoreThreadInstance(JspResourceIncludeUtil util)
  {
    if (util == null)
    {
      INSTANCE.remove();
    }
    else
    {
      INSTANCE.set(util);
    }
  }

  public void addResource(String resource)
  {
    if (!_resources.contains(resource))
    {
      _resources.add(resource);
    }
  }

  public List<String> getResources()
  {
    return new ArrayList<String>(_resources);
  }
}
