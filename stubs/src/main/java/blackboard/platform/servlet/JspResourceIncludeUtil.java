// Stand-in for the host platform's page resource collector: one per thread, which the component sets aside and puts back.
package blackboard.platform.servlet;

public class JspResourceIncludeUtil
{
  private static final ThreadLocal<JspResourceIncludeUtil> INSTANCE = new ThreadLocal<JspResourceIncludeUtil>();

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
}
