package blackboard.platform.contentsystem.data;

/**
 * The rights that a role gets by default on a new course or organization folder.
 */
public class DefaultPermissions
{
  private final boolean _read;

  private final boolean _write;

  private final boolean _delete;

  private final boolean _manage;

  public DefaultPermissions(boolean read, boolean write, boolean delete, boolean manage)
  {
    _read = read;
    _write = write;
    _delete = delete;
    _manage = manage;
  }

  public boolean getRead()
  {
    return _read;
  }

  public boolean getWrite()
  {
    return _write;
  }

  public boolean getDelete()
  {
    return _delete;
  }

  public boolean getManage()
  {
    return _manage;
  }
}
