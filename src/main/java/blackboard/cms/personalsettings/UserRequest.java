package blackboard.cms.personalsettings;

/**
 * What a user picked as the content collection home page: a folder, and optionally the bookmark it
 * was reached through.
 */
public class UserRequest
{
  private final String _folderPath;
  private final String _bookMarkId;

  public UserRequest(String folderPath, String bookMarkId)
  {
    _folderPath = folderPath;
    _bookMarkId = bookMarkId;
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
