// Stand-in for the storage server's access control entry: read, write, delete and admin rights of one principal.
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.Node;

public class AccessControlEntry
{
  protected final Entry _entry;
  protected final Node.Ace _ace;

  public AccessControlEntry(Entry entry, Node.Ace ace)
  {
    _entry = entry;
    _ace = ace;
  }

  public String getPrincipalID() { return _ace.principalId; }
  public boolean isReadable() { return Boolean.TRUE.equals(_ace.read); }
  public boolean isWriteable() { return Boolean.TRUE.equals(_ace.write); }
  public boolean isDeleteable() { return Boolean.TRUE.equals(_ace.delete); }
  public boolean isPermissionable() { return Boolean.TRUE.equals(_ace.admin); }
  public boolean canManage() { return isPermissionable(); }

  public void setReadable(boolean value) throws BridelinException { _ace.read = value; store(); }
  public void setWriteable(boolean value) throws BridelinException { _ace.write = value; store(); }
  public void setDeleteable(boolean value) throws BridelinException { _ace.delete = value; store(); }
  public void setPermissionable(boolean value) throws BridelinException { _ace.admin = value; store(); }

  /** Sets the rights; a null leaves that right as it is. */
  public void setAccessControlEntry(Boolean read, Boolean write, Boolean delete, Boolean admin) throws BridelinException
  {
    if (read != null) _ace.read = read;
    if (write != null) _ace.write = write;
    if (delete != null) _ace.delete = delete;
    if (admin != null) _ace.admin = admin;
    store();
  }

  protected void store() throws BridelinException
  {
    _entry.storeAce(_ace);
  }
}
