// Stand-in for the host platform's virtual installation: one installation of the host with its default virtual host.
package blackboard.platform.vxi.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class VirtualInstallation
{
  public static final DataType DATA_TYPE = new DataType(VirtualInstallation.class);

  private final Id _id;
  private final String _bbUid;
  private VirtualHost _virtualHost;

  public VirtualInstallation(Id id, String bbUid)
  {
    _id = id;
    _bbUid = bbUid;
  }

  public Id getId()
  {
    return _id;
  }

  public String getBbUid()
  {
    return _bbUid;
  }

  public VirtualHost getVirtualHost()
  {
    return _virtualHost;
  }

  public void setVirtualHost(VirtualHost virtualHost)
  {
    _virtualHost = virtualHost;
  }
}
