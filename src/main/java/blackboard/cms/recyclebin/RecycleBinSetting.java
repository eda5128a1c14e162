package blackboard.cms.recyclebin;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

/**
 * Recycle bin settings of one content area (users, courses, organizations, institution, library):
 * on or off, converted to one bin per folder or not, a pending switch-over, and the default quota
 * of its bins. The institution and library areas have one shared bin; see RecycleBinDualSetting
 * for the areas that can also have one bin per folder.
 */
public class RecycleBinSetting
{
  /** What a queued switch-over does. */
  public enum ActivateAction
  {
    ACTIVATE, DEACTIVATE
  }

  /** Quota that means no limit. */
  private static final String UNLIMITED_QUOTA = "-1";

  private static final String QUOTA_KEY_PREFIX = "bbcms_recycle_bin_default_quota_";
  private static final String NAME_KEY_PREFIX = "admin.settings.recyclebin.name.";

  private final BridelinData _area;

  /**
   * Hands out the setting of a content area.
   */
  public static final class Default
  {
    private Default()
    {
    }

    /**
     * @param contentArea the area's top-level path ("/users") or internal name ("users")
     * @return a RecycleBinDualSetting for the users, courses and organizations areas, a
     *         RecycleBinSetting for the others
     */
    public static RecycleBinSetting getInstance(String contentArea)
    {
      BridelinData area = findArea(contentArea);
      if (area == BridelinData.Users || area == BridelinData.Courses || area == BridelinData.Orgs)
      {
        return new RecycleBinDualSetting(area);
      }
      return new RecycleBinSetting(area);
    }

    private static BridelinData findArea(String contentArea)
    {
      BridelinData area = BridelinData.findByLocation(contentArea);
      if (area == BridelinData.Invalid && contentArea != null)
      {
        for (BridelinData data : BridelinData.values())
        {
          if (contentArea.equals(data.getInternalName()))
          {
            return data;
          }
        }
      }
      if (area == BridelinData.Invalid || area.getDocstore() == null || area.getDocstore().getRecycleBin() == null)
      {
        throw new IllegalArgumentException("Not a content area with a recycle bin: " + contentArea);
      }
      return area;
    }
  }

  RecycleBinSetting(BridelinData area)
  {
    _area = area;
  }

  private ContentSystemSettings.RecycleBin getRecycleBin()
  {
    return _area.getDocstore().getRecycleBin();
  }

  /**
   * @return the top-level path of the area, e.g. "/users".
   */
  public String getContentAreaPath()
  {
    return _area.getTLDName();
  }

  /**
   * @return the bundle key ("cs_admin") of the area's recycle bin name.
   */
  public String getRecycleBinNameKey()
  {
    return NAME_KEY_PREFIX + _area.getInternalName();
  }

  /**
   * Switches the area's recycle bin on or off in the settings.
   */
  public void setRecycleBinStatus(boolean isAvailable)
  {
    getRecycleBin().setIsAvailable(isAvailable);
  }

  public boolean getConvertStatus()
  {
    return getRecycleBin().getIsConverted();
  }

  public void setConvertStatus(boolean isConverted)
  {
    getRecycleBin().setIsConverted(isConverted);
  }

  public void setPendingStatus(boolean isPending)
  {
    getRecycleBin().setHasPendingOperation(isPending);
  }

  /**
   * @return the default quota of the area's bins in megabytes, "-1" for no limit.
   */
  public String getRecycleBinDefaultQuota()
  {
    return SystemRegistryUtil.getString(QUOTA_KEY_PREFIX + _area.getInternalName(), UNLIMITED_QUOTA);
  }

  public void setRecycleBinDefaultQuota(String quota)
  {
    SystemRegistryUtil.setString(QUOTA_KEY_PREFIX + _area.getInternalName(), quota);
  }

  /**
   * Applies a switch-over to the store: the shared bin of the area is set up with the quota, or
   * cleared.
   */
  public void changeRecycleBinStatus(ActivateAction action, String quota) throws Exception
  {
    RecycleBinManager.Default.getInstance().changeSharedRecycleBinStatus(getContentAreaPath(), quota,
                                                                        action == ActivateAction.ACTIVATE);
  }
}
