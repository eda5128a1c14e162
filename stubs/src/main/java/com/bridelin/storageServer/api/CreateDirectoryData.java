// Stand-in for the storage server's directory creation data: parent, name, owner and quota of a new directory.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

public class CreateDirectoryData
{
  private final VirtualServer _vs;
  private final String _parent;
  private final String _name;
  private final String _owner;
  private long _quota = -1L;
  private boolean _quotaProtected;

  public CreateDirectoryData(VirtualServer vs, String parentName, String name, String ownerPrincipalId)
  {
    _vs = vs;
    _parent = parentName;
    _name = name;
    _owner = ownerPrincipalId;
  }

  public VirtualServer getVirtualServer() { return _vs; }
  public String getParentName() { return _parent; }
  public String getName() { return _name; }
  public String getOwnerPrincipalID() { return _owner; }
  public long getQuota() { return _quota; }
  public void setQuota(long quota) { _quota = quota; }
  public boolean isQuotaProtected() { return _quotaProtected; }
  public void setQuotaProtectedFlag(boolean quotaProtected) { _quotaProtected = quotaProtected; }
}
