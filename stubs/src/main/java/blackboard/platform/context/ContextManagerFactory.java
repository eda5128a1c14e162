// Stand-in for the host platform's context manager factory: hands out the one per-thread context manager.
package blackboard.platform.context;

import blackboard.platform.context.impl.ContextManagerServerImpl;

public final class ContextManagerFactory
{
  private static final ContextManager INSTANCE = new ContextManagerServerImpl();

  private ContextManagerFactory()
  {
  }

  public static ContextManager getInstance()
  {
    return INSTANCE;
  }
}
