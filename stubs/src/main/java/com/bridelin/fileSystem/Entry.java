// Stand-in for the storage server's entry: a stored directory or file as seen through one context.
package com.bridelin.fileSystem;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public abstract class Entry implements FileSystemEntry
{
  protected final Node _node;
  protected final ContextImpl _ctx;

  protected Entry(Node node, ContextImpl ctx)
  {
    _node = node;
    _ctx = ctx;
  }

  public static Entry wrap(Node node, Context ctx)
  {
    if (node == null)
    {
      return null;
    }
    ContextImpl c = (ContextImpl)ctx;
    if (!node.directory)
    {
      return new File(node, c);
    }
    return node.topLevel ? new TopLevelDirectory(node, c) : new Directory(node, c);
  }

  public Node node()
  {
    return _node;
  }

  public ContextImpl context()
  {
    return _ctx;
  }

  /** Saves the entry's state for rollback and stamps it as updated by the context user. */
  protected void change() throws BridelinException
  {
    _ctx.recordChange(_node);
    _node.updated = MemoryStore.now();
    UserBase u = _ctx.getContextUser();
    if (u != null)
    {
      _node.lastUpdatedBy = u.getPrincipalID();
    }
  }

  protected void checkWrite() throws BridelinException
  {
    if (!_ctx.isEntryWriteable(this))
    {
      throw new EntryWriteException("Not allowed to change " + getName());
    }
  }

  protected void checkAdmin() throws BridelinException
  {
    if (!_ctx.isEntryPermissionable(this))
    {
      throw new EntryWriteException("Not allowed to change the permissions of " + getName());
    }
  }

  public long getID()
  {
    return _node.id;
  }

  public String getDocstoreName()
  {
    return _node.docstore;
  }

  @Override
  public String getName()
  {
    return _node.path;
  }

  @Override
  public String getEntryID()
  {
    return _node.getEntryID();
  }

  @Override
  public VirtualServer getVirtualServer()
  {
    return VirtualServer.getDefaultVirtualServer();
  }

  @Override
  public UserBase getAccessingUser()
  {
    return _ctx.getContextUser();
  }

  @Override
  public String getEntryOwnerPrincipalID()
  {
    return _node.owner;
  }

  @Override
  public String getCreatedByPrincipalID()
  {
    return _node.createdBy;
  }

  @Override
  public String getLastUpdatedByPrincipalID()
  {
    return _node.lastUpdatedBy;
  }

  @Override
  public Timestamp getCreationTimestamp()
  {
    return _node.created;
  }

  @Override
  public Timestamp getLastUpdateTimestamp()
  {
    return _node.updated;
  }

  @Override
  public String getFileContentType()
  {
    return _node.contentType;
  }

  @Override
  public void setFileContentType(String contentType) throws BridelinException
  {
    checkWrite();
    change();
    _node.contentType = contentType;
    FileSystem.entryUpdated(this);
  }

  @Override
  public long getTotalSize() throws BridelinException
  {
    return MemoryStore.get().totalSize(_node.path);
  }

  @Override
  public boolean isUserReadable() throws BridelinException
  {
    return _ctx.isEntryReadable(this);
  }

  @Override
  public boolean hasExistingLocks()
  {
    return !_node.locks.isEmpty();
  }

  @Override
  public void setOwner(String principalId) throws BridelinException
  {
    checkAdmin();
    change();
    _node.owner = principalId;
    FileSystem.entryUpdated(this);
  }

  @Override
  public AccessControlEntry getAccessControlEntry(String principalId) throws BridelinException
  {
    Node.Ace stored = _node.aces.get(principalId);
    Node.Ace ace;
    if (stored == null)
    {
      ace = new Node.Ace();
      ace.principalId = principalId;
    }
    else
    {
      ace = stored.copy();
    }
    return _node.directory ? new DirectoryAccessControlEntry(this, ace) : new AccessControlEntry(this, ace);
  }

  @Override
  public AccessControlEntry[] getPrincipalAccessControlEntries() throws BridelinException
  {
    List<AccessControlEntry> result = new ArrayList<AccessControlEntry>();
    for (String id : new ArrayList<String>(_node.aces.keySet()))
    {
      result.add(getAccessControlEntry(id));
    }
    return result.toArray(new AccessControlEntry[result.size()]);
  }

  @Override
  public void deleteAccessControlEntry(String principalId) throws BridelinException
  {
    checkAdmin();
    change();
    _node.aces.remove(principalId);
  }

  /** Stores an access control entry (called by AccessControlEntry when it is set). */
  public void storeAce(Node.Ace ace) throws BridelinException
  {
    checkAdmin();
    change();
    _node.aces.put(ace.principalId, ace.copy());
  }

  @Override
  public Property getProperty(PropertyDefinition def, boolean lock, Context ctx) throws BridelinException
  {
    Object value = _node.properties.get(def.getKey());
    return value == null ? null : Property.create(this, def, value);
  }

  /** Value of a property by "namespace:name" key, for the search. */
  public Object getPropertyValue(String key)
  {
    return _node.properties.get(key);
  }

  public void storeProperty(PropertyDefinition def, Object value) throws BridelinException
  {
    checkWrite();
    change();
    if (value == null)
    {
      _node.properties.remove(def.getKey());
    }
    else
    {
      _node.properties.put(def.getKey(), value);
    }
    FileSystem.entryUpdated(this);
  }

  @Override
  public void addProperty(PropertyDefinition def, String value, boolean lock, Context ctx) throws BridelinException
  {
    storeProperty(def, def.convert(value));
  }

  @Override
  public void addStringProperty(PropertyDefinition def, String value, boolean lock, Context ctx) throws BridelinException
  {
    storeProperty(def, value);
  }

  @Override
  public void addTimestampProperty(PropertyDefinition def, Timestamp value, boolean lock, Context ctx)
    throws BridelinException
  {
    storeProperty(def, value);
  }

  @Override
  public void addBooleanProperty(PropertyDefinition def, Boolean value, boolean lock, Context ctx)
    throws BridelinException
  {
    storeProperty(def, value);
  }

  @Override
  public void deleteProperty(Property prop, boolean lock, Context ctx) throws BridelinException
  {
    if (prop != null)
    {
      storeProperty(prop.getPropertyDefinition(), null);
    }
  }

  @Override
  public FileSystemEntry copyToLocal(int versionId, VirtualServer vs, String parentName, String name, String ownerId,
                                     boolean overwrite) throws BridelinException
  {
    return FileSystem.copy(this, versionId, parentName, name, ownerId, overwrite, _ctx);
  }

  @Override
  public void move(String parentName, String name, boolean overwrite) throws BridelinException
  {
    FileSystem.move(this, parentName, name, overwrite, _ctx);
  }

  @Override
  public void delete() throws BridelinException
  {
    delete(false);
  }

  @Override
  public void delete(boolean permanently) throws BridelinException
  {
    if (!_ctx.isEntryDeleteable(this))
    {
      throw new EntryDeleteException("Not allowed to delete " + getName());
    }
    FileSystem.delete(this, permanently, _ctx);
  }

  protected StorageServerException fail(String message)
  {
    return new StorageServerException(message);
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
