package blackboard.cms.managecontentarea;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.util.StringUtil;

/**
 * Whether the content areas (users, courses, organizations, institution, library, electronic
 * reserves) are switched on, decided from the location of an entry.
 */
public class ContentAreaUtil
{
  private ContentAreaUtil()
  {
  }

  /**
   * @return the area setting that governs the location, or null for locations outside the
   *         switchable areas (the root, internal folders).
   */
  private static ContentSystemSettings.Area getArea(String location)
  {
    switch (BridelinData.findByLocation(location))
    {
      case Users:
        return ContentSystemSettings.Area.User;
      case Courses:
        return ContentSystemSettings.Area.Course;
      case Orgs:
        return ContentSystemSettings.Area.Organization;
      case Inst:
        return ContentSystemSettings.Area.Institution;
      case EReserves:
        return ContentSystemSettings.Area.EReserve;
      case Library:
        return ContentSystemSettings.Area.Library;
      default:
        return null;
    }
  }

  /**
   * @return false if the location lies in a content area that is switched off; true otherwise,
   *         including for locations outside the content areas.
   */
  public static boolean isContentAreaEnabled(String location)
  {
    if (StringUtil.isEmpty(location))
    {
      return true;
    }
    ContentSystemSettings.Area area = getArea(location);
    return area == null || area.isAvailable();
  }

  /**
   * @return true if content may be added at the location, that is its area is switched on.
   */
  public static boolean canAddContentToContentArea(String location)
  {
    return isContentAreaEnabled(location);
  }

  /**
   * @return true if user folders may be reached, that is the users area is switched on.
   */
  public static boolean canAccessUserFolder()
  {
    return ContentSystemSettings.Area.User.isAvailable();
  }

  /**
   * @return true if the folder at the location may be shown: the root always, other folders when
   *         their area is switched on.
   */
  public static boolean canFolderAreaBeDisplayed(String location)
  {
    if (BridelinData.ROOT_DIR.equals(location))
    {
      return true;
    }
    return isContentAreaEnabled(location);
  }
}
