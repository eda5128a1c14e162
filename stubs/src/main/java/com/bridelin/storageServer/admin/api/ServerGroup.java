// Stand-in for the storage server's server group: one group with its own parameter values.
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only a DEFAULT group, whose parameters copy the global value on first request and are
 * then cached by id.
 */
public class ServerGroup
{
  private static final ServerGroup DEFAULT = new ServerGroup("DEFAULT");
  private final String _name;
  private final Map<Integer, Parameter> _params = new HashMap<Integer, Parameter>();

  private ServerGroup(String name)
  {
    _name = name;
  }

  public static ServerGroup[] getAllServerGroups(Context ctx) throws BridelinException
  {
    return new ServerGroup[] { DEFAULT };
  }

  public String getName()
  {
    return _name;
  }

  public synchronized Parameter getServerGroupParameter(Integer id) throws BridelinException
  {
    Parameter p = _params.get(id);
    if (p == null)
    {
      p = new Parameter(id, Parameters.getGlobalParameter(id).getValue());
      _params.put(id, p);
    }
    return p;
  }
}
