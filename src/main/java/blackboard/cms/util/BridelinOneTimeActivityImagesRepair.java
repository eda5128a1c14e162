/*
 * Runs a one-time repair of images under the math images directory once an upgrade completes. The
 * run policy is RunOnce, and one constant serves as both the tracking key and the full registry
 * key. Any failure surfaces as a single exception.
 */
package blackboard.cms.util;

import blackboard.cms.commandline.RepairActivityImages;
import blackboard.platform.upgrade.UpgradeListener;

public class BridelinOneTimeActivityImagesRepair implements UpgradeListener
  {

  public static final String BRIDELIN_ACTIVITY_IMAGES_REPAIR_KEY = "bridelin.activity.images.repaired";

  @Override
  public UpgradeListenerRunPolicy runPolicy()
    {
    return UpgradeListener.UpgradeListenerRunPolicy.RunOnce;
    }

  @Override
  public String getRegistryTrackingKey()
    {
    return BRIDELIN_ACTIVITY_IMAGES_REPAIR_KEY;
    }

  @Override
  public String getFullRegistryKey()
    {
    return BRIDELIN_ACTIVITY_IMAGES_REPAIR_KEY;
    }

  @Override
  public void onUpgradeComplete() throws Exception
    {
    try
      {
      RepairActivityImages ai = new RepairActivityImages();
      ai.repairImagesUnderMathImagesDir();
      }
    catch (Exception e)
      {
      // Only this message reaches the caller, and the cause is not attached to it.
      throw new Exception("BridelinOneTimeActivityImagesRepair - failed to repair: - will try again on next restart/upgrade");
      }
    }

  }
