// Stand-in for the host platform's context manager contract: sets, hands out and releases the current thread's context.
package blackboard.platform.context;

import blackboard.platform.vxi.data.VirtualInstallation;

import javax.servlet.http.HttpServletRequest;

public interface ContextManager
{
  /** The current thread's context; an empty one (no user, course or group) when none was set. */
  Context getContext();

  Context setContext(HttpServletRequest request);

  Context setContext(VirtualInstallation installation);

  /** Makes the given context current until the matching release. */
  Context setContext(Context context);

  /** Returns to the context that was current before the last set. */
  void releaseContext();
}
