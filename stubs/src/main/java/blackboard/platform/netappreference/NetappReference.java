// Stand-in for the host platform's snapshot file reference: a file in a storage snapshot (path and size), read and written as JSON.
package blackboard.platform.netappreference;

public class NetappReference
{
  private String _snapshotPath;
  private long _size = -1;

  public NetappReference()
  {
  }

  public String getSnapshotPath()
  {
    return _snapshotPath;
  }

  public void setSnapshotPath(String snapshotPath)
  {
    _snapshotPath = snapshotPath;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }
}
