package blackboard.cms.personalsettings;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.util.StringUtil;

/**
 * A user's content collection home page: a folder path, optionally with the bookmark it was chosen
 * from. Kept in the user registry as "<folder path>" or "<folder path>|<bookmark id>".
 */
public class CSHomePage
{
  private static final String SEPARATOR = "|";

  private final String _folderPath;
  private final String _bookMarkId;

  private CSHomePage(String folderPath, String bookMarkId)
  {
    _folderPath = folderPath;
    _bookMarkId = StringUtil.isEmpty(bookMarkId) ? null : bookMarkId;
  }

  /**
   * @param folderPath the folder shown as home page
   * @param bookMarkId the bookmark it was chosen from, or null
   */
  public static CSHomePage valueOf(String folderPath, String bookMarkId)
  {
    return new CSHomePage(folderPath, bookMarkId);
  }

  /**
   * Rebuilds the home page from its registry value.
   *
   * @throws HomePageNotFoundException if the value names no folder, or the folder no longer exists
   */
  public static CSHomePage createFromRegistrySetting(String registrySetting) throws HomePageNotFoundException
  {
    if (StringUtil.isEmpty(registrySetting))
    {
      throw new HomePageNotFoundException("No home page is set");
    }
    String folderPath = registrySetting;
    String bookMarkId = null;
    int sep = registrySetting.lastIndexOf(SEPARATOR);
    if (sep >= 0)
    {
      folderPath = registrySetting.substring(0, sep);
      bookMarkId = registrySetting.substring(sep + 1);
    }
    if (StringUtil.isEmpty(folderPath)
        || !ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().resourceExists(folderPath))
    {
      throw new HomePageNotFoundException("The home page " + folderPath + " does not exist");
    }
    return new CSHomePage(folderPath, bookMarkId);
  }

  /**
   * @return the value kept in the user registry.
   */
  public String getRegistryValue()
  {
    return _bookMarkId == null ? _folderPath : _folderPath + SEPARATOR + _bookMarkId;
  }

  public String getFolderPath()
  {
    return _folderPath;
  }

  public String getBookMarkId()
  {
    return _bookMarkId;
  }
}
