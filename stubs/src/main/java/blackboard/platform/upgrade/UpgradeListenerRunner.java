// Stand-in for the host platform's upgrade runner: runs the registration file's upgrade listeners ("upgradeListener"); a run-once listener runs until its registry key says it is done.
package blackboard.platform.upgrade;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.StandInHost;

import java.util.List;

public final class UpgradeListenerRunner
{
  public static final String KEY = "upgradeListener";

  private UpgradeListenerRunner()
  {
  }

  /** Runs the registered listeners in order; a failing listener stops the run. */
  public static void runUpgradeListeners() throws Exception
  {
    List<UpgradeListener> listeners = StandInHost.instantiateRegistered(KEY);
    for (UpgradeListener listener : listeners)
    {
      boolean once = listener.runPolicy() == UpgradeListener.UpgradeListenerRunPolicy.RunOnce;
      if (once && SystemRegistryUtil.getBoolean(listener.getFullRegistryKey(), false))
      {
        continue;
      }
      listener.onUpgradeComplete();
      if (once)
      {
        SystemRegistryUtil.setBoolean(listener.getFullRegistryKey(), true);
      }
    }
  }
}
