package blackboard.cms.recyclebin;

import blackboard.cms.bridelin.impl.BridelinData;

/**
 * Recycle bin settings of an area whose folders (user home folders, course and organization
 * folders) each get a bin of their own once the area is converted. Before conversion the area has
 * one shared bin.
 */
public class RecycleBinDualSetting extends RecycleBinSetting
{
  RecycleBinDualSetting(BridelinData area)
  {
    super(area);
  }

  /**
   * Activation gives every folder of the area its own bin with the quota. Deactivation clears the
   * per-folder bins of a converted area, or the shared bin of one that is not converted.
   */
  @Override
  public void changeRecycleBinStatus(ActivateAction action, String quota) throws Exception
  {
    RecycleBinManager manager = RecycleBinManager.Default.getInstance();
    if (action == ActivateAction.ACTIVATE)
    {
      manager.changeIndividualRecycleBinStatus(getContentAreaPath(), quota, true);
    }
    else if (getConvertStatus())
    {
      manager.changeIndividualRecycleBinStatus(getContentAreaPath(), quota, false);
    }
    else
    {
      manager.changeSharedRecycleBinStatus(getContentAreaPath(), quota, false);
    }
  }
}
