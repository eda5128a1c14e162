// Stand-in for the storage server's file creation data: where, what MIME type, whose, and the content stream.
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

import java.io.InputStream;

public class CreateFileData
{
  private final VirtualServer _vs;
  private final String _parent;
  private final String _name;
  private final String _mimeType;
  private final String _owner;
  private final InputStream _content;
  private boolean _overwrite;

  public CreateFileData(VirtualServer vs, String parentName, String name, String mimeType, String ownerPrincipalId,
                        InputStream content)
  {
    _vs = vs;
    _parent = parentName;
    _name = name;
    _mimeType = mimeType;
    _owner = ownerPrincipalId;
    _content = content;
  }

  public VirtualServer getVirtualServer() { return _vs; }
  public String getParentName() { return _parent; }
  public String getName() { return _name; }
  public String getMimeType() { return _mimeType; }
  public String getOwnerPrincipalID() { return _owner; }
  public InputStream getInputStream() { return _content; }
  public boolean getOverwriteFlag() { return _overwrite; }
  public void setOverwriteFlag(boolean overwrite) { _overwrite = overwrite; }
}
