// Stand-in for the host platform's virtual host: id and host name of a virtual installation's address.
package blackboard.platform.vxi.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class VirtualHost
{
  public static final DataType DATA_TYPE = new DataType(VirtualHost.class);

  private final Id _id;
  private final String _hostname;
  private final VirtualInstallation _installation;

  public VirtualHost(Id id, String hostname, VirtualInstallation installation)
  {
    _id = id;
    _hostname = hostname;
    _installation = installation;
  }

  public Id getId()
  {
    return _id;
  }

  public String getHostname()
  {
    return _hostname;
  }

  public VirtualInstallation getVirtualInstallation()
  {
    return _installation;
  }
}
