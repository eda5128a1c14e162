// Stand-in for the host platform's virtual installation manager: the one installation and its default host, in memory.
package blackboard.platform.vxi.service;

import blackboard.persist.Id;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.Collections;
import java.util.List;

public class VirtualInstallationManager
{
  public static final String DEFAULT_BB_UID = "BBLEARN";
  public static final String HOSTNAME_PROPERTY = "bb.hostname";

  private final VirtualInstallation _installation;
  private final VirtualHost _host;

  VirtualInstallationManager()
  {
    _installation = new VirtualInstallation(Id.generateId(VirtualInstallation.DATA_TYPE, 1), DEFAULT_BB_UID);
    _host = new VirtualHost(Id.generateId(VirtualHost.DATA_TYPE, 1), System.getProperty(HOSTNAME_PROPERTY, "localhost"),
                            _installation);
    _installation.setVirtualHost(_host);
  }

  public List<VirtualInstallation> getAllVirtualInstallations()
  {
    return Collections.singletonList(_installation);
  }

  public VirtualInstallation getDefaultVirtualInstallation()
  {
    return _installation;
  }

  public VirtualHost getDefaultVirtualHost()
  {
    return _host;
  }

  /** The host with the id; the default host for a null or unset id. */
  public VirtualHost getVirtualHostById(Id id)
  {
    if (!Id.isValid(id) || _host.getId().equals(id))
    {
      return _host;
    }
    return null;
  }
}
