// Stand-in for the storage server's top-level directory creation data: name, document store and owner.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

public class CreateTopLevelDirectoryData
{
  private final VirtualServer _vs;
  private final String _name;
  private final String _docStoreName;
  private final String _owner;

  public CreateTopLevelDirectoryData(VirtualServer vs, String name, String docStoreName, String ownerPrincipalId)
  {
    _vs = vs;
    _name = name;
    _docStoreName = docStoreName;
    _owner = ownerPrincipalId;
  }

  public VirtualServer getVirtualServer() { return _vs; }
  public String getName() { return _name; }
  public String getDocumentStoreName() { return _docStoreName; }
  public String getOwnerPrincipalID() { return _owner; }
}
