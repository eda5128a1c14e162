/*
 * Deletes a leftover "temp" directory beneath the parse temporary location after an upgrade
 * completes. Success means returning normally, and a failed delete throws. The run policy is
 * RunOnce, and one constant serves as both the tracking key and the full registry key.
 */
package blackboard.cms.util;

import blackboard.platform.upgrade.UpgradeListener;
import blackboard.util.FileUtil;

import com.bridelin.storageServer.api.Parameters;

import java.io.File;

public class BridelinOneTimeOldParseLocationCleanup implements UpgradeListener
  {

  /**
   * Returned as both the registry tracking key and the full registry key.
   */
  private static final String BRIDELIN_CLEANUP_COMPLETE_KEY = "bridelin.temp.dir.cleaned";

  @Override
  public void onUpgradeComplete() throws Exception
    {
    /*
     * Remove the old "temp" directory under the parse temporary location.
     * Throwing makes the cleanup run again on the next restart/upgrade.
     */
    File previousTempDirectory = new File(Parameters.getParseTemporaryLocation(), "temp");

    // A directory that is already gone counts as done, so a repeat run returns without error.
    if (previousTempDirectory.exists())
      {
      // The check relies on FileUtil.delete returning false when the delete fails.
      if (!FileUtil.delete(previousTempDirectory))
        {
        throw new Exception("BridelinOneTimeOldParseLocationCleanup - failed to cleanup: " + previousTempDirectory + " - will try again on next restart/upgrade");
        }
      }
    }

  @Override
  public UpgradeListenerRunPolicy runPolicy()
    {
    return UpgradeListener.UpgradeListenerRunPolicy.RunOnce;
    }

  @Override
  public String getRegistryTrackingKey()
    {
    return BRIDELIN_CLEANUP_COMPLETE_KEY;
    }

  @Override
  public String getFullRegistryKey()
    {
    return BRIDELIN_CLEANUP_COMPLETE_KEY;
    }

  }
