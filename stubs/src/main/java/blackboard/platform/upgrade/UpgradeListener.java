// Stand-in for the host platform's upgrade listener contract: work the host runs after an upgrade, once or on every upgrade.
package blackboard.platform.upgrade;

public interface UpgradeListener
{
  enum UpgradeListenerRunPolicy
  {
    RunOnce, RunEveryUpgrade
  }

  String REGISTRY_KEY_PREFIX = "upgrade.listener.";

  void onUpgradeComplete() throws Exception;

  UpgradeListenerRunPolicy runPolicy();

  String getRegistryTrackingKey();

  /** The system registry key that records that a run-once listener has run. */
  default String getFullRegistryKey()
  {
    return REGISTRY_KEY_PREFIX + getRegistryTrackingKey();
  }
}
