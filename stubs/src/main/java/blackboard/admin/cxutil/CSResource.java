// Stand-in for the host platform's copy resource: one content-system resource with its link name and copy outcome.
package blackboard.admin.cxutil;

public class CSResource
{
  /** How the copy of one linked file went. */
  public enum CSStatus
  {
    Succeeded, InsufficientPermission, FileNotFound, OtherException
  }

  private final String _id;
  private final String _name;
  private final CSStatus _status;

  public CSResource(String id, String name, CSStatus status)
  {
    _id = id;
    _name = name;
    _status = status;
  }

  public String getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  public CSStatus getStatus()
  {
    return _status;
  }
}
