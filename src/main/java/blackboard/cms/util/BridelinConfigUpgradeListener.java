package blackboard.cms.util;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.upgrade.UpgradeListener;

import java.util.Properties;

/**
 * This guy is responsible for resetting certain config into bridelin
 * after an upgrade.
 */
public class BridelinConfigUpgradeListener implements UpgradeListener
{
    public BridelinConfigUpgradeListener()
    {
    }

    /**
     * @see blackboard.platform.upgrade.UpgradeListener#onUpgradeComplete()
     */
    public void onUpgradeComplete()
    {
        Properties bbprops = ConfigurationServiceFactory.getInstance()
                .getBbProperties();
        // Pushes the current bb properties into bridelin after every upgrade, since the run policy
        // is RunEveryUpgrade.
        CloudStorageConfigUtil.syncConfig(bbprops, true);
    }

    /**
     * @see blackboard.platform.upgrade.UpgradeListener#getRegistryTrackingKey()
     */
    public String getRegistryTrackingKey()
    {
        return "BridelinConfigUpgradeListener";
    }

    /**
     * @see blackboard.platform.upgrade.UpgradeListener#runPolicy()
     */
    public UpgradeListener.UpgradeListenerRunPolicy runPolicy()
    {
        // Run every time something is upgraded
        return UpgradeListener.UpgradeListenerRunPolicy.RunEveryUpgrade;
    }
}
