// Stand-in for the storage server's context: the user and security manager of one unit of work, the entries it
// changed (put back on rollback), the events it raised (sent to listeners on commit) and its database connection.
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;
import com.bridelin.fileSystem.StorageTables;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ContextImpl implements Context
{
  private final UserBase _user;
  private final Properties _props;
  private FileSystemSecurityManager6 _secMgr = FileSystemStandardSecurityManager.getInstance();
  private final Map<String, Node> _saved = new LinkedHashMap<String, Node>();
  private final Map<String, Node> _live = new LinkedHashMap<String, Node>();
  private final List<FileSystemEntryEvent> _events = new ArrayList<FileSystemEntryEvent>();
  private JDBCConnection _baseConnection;
  private final List<Exception> _exceptions = new ArrayList<Exception>();

  public ContextImpl(UserBase user, Properties props)
  {
    _user = user;
    _props = props == null ? new Properties() : props;
    PrincipalManager.remember(user);
  }

  @Override
  public UserBase getContextUser()
  {
    return _user;
  }

  @Override
  public Properties getProperties()
  {
    return _props;
  }

  /** Connection to the server's own tables, committed and rolled back with the context. */
  public JDBCConnection getBaseDBConnection() throws StorageServerException
  {
    if (_baseConnection == null)
    {
      try
      {
        _baseConnection = JDBCConnectionPool.borrowBaseConnection();
      }
      catch (BridelinException e)
      {
        throw new StorageServerException("No database connection", e);
      }
    }
    return _baseConnection;
  }

  /** Clears the exception that stopped the context's last operation, so the context can carry on. */
  public Exception popException()
  {
    return _exceptions.isEmpty() ? null : _exceptions.remove(_exceptions.size() - 1);
  }

  /** Saves an entry's state before its first change in this context. */
  public void recordChange(Node node) throws StorageServerException
  {
    if (!_exceptions.isEmpty())
    {
      throw new StorageServerException("Context has a pending exception", _exceptions.get(_exceptions.size() - 1));
    }
    String id = node.getEntryID();
    if (!_saved.containsKey(id))
    {
      int limit = Parameters.getTransactionChangedEntryLimit();
      if (limit > 0 && _saved.size() >= limit)
      {
        TransactionLimitExceededException e = new TransactionLimitExceededException(
            "Transaction changed entry limit of " + limit + " exceeded");
        _exceptions.add(e);
        throw e;
      }
      _saved.put(id, node.copy());
      _live.put(id, node);
    }
  }

  /** Records an entry this context created (removed again on rollback). */
  public void recordCreate(Node node)
  {
    String id = node.getEntryID();
    if (!_saved.containsKey(id))
    {
      _saved.put(id, null);
      _live.put(id, node);
    }
  }

  public void addEvent(FileSystemEntryEvent event)
  {
    _events.add(event);
  }

  @Override
  public boolean isDirty()
  {
    return !_saved.isEmpty() || !_events.isEmpty();
  }

  @Override
  public void commitContext() throws StorageServerException
  {
    try
    {
      if (_baseConnection != null)
      {
        _baseConnection.commit();
        JDBCConnectionPool.returnConnection(_baseConnection);
        _baseConnection = null;
      }
    }
    catch (SQLException | InternalException e)
    {
      throw new StorageServerException("Commit failed", e);
    }
    _saved.clear();
    _live.clear();
    _exceptions.clear();
    List<FileSystemEntryEvent> events = new ArrayList<FileSystemEntryEvent>(_events);
    _events.clear();
    for (FileSystemEntryEvent event : events)
    {
      StorageServerEventBroker.fire(event, this);
    }
  }

  @Override
  public void rollbackContext() throws StorageServerException
  {
    try
    {
      if (_baseConnection != null)
      {
        _baseConnection.rollback();
        JDBCConnectionPool.returnConnection(_baseConnection);
        _baseConnection = null;
      }
    }
    catch (SQLException | InternalException e)
    {
      throw new StorageServerException("Rollback failed", e);
    }
    List<String> ids = new ArrayList<String>(_saved.keySet());
    for (int i = ids.size() - 1; i >= 0; i--)
    {
      String id = ids.get(i);
      Node live = _live.get(id);
      MemoryStore.get().restore(id, live, _saved.get(id));
      if (live != null && !live.directory)
      {
        StorageTables.syncFile(_saved.get(id) == null ? null : live, live);
      }
    }
    _saved.clear();
    _live.clear();
    _events.clear();
    _exceptions.clear();
  }

  @Override
  public void abortTransaction(Exception e)
  {
    try
    {
      rollbackContext();
    }
    catch (StorageServerException e2)
    {
      // nothing more can be undone
    }
  }

  @Override
  public FileSystemSecurityManager6 getContextFileSystemSecurityManager6()
  {
    return _secMgr;
  }

  @Override
  public void setFileSystemSecurityManager6(FileSystemSecurityManager6 secMgr)
  {
    _secMgr = secMgr == null ? FileSystemStandardSecurityManager.getInstance() : secMgr;
  }

  @Override
  public boolean isAdminSecurityManager()
  {
    return _secMgr instanceof FileSystemAdminSecurityManager;
  }

  @Override
  public boolean isEntryReadable(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryReadable(entry);
  }

  @Override
  public boolean isEntryReadable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return _secMgr.isEntryReadable(entry, principal);
  }

  @Override
  public boolean isEntryWriteable(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryWriteable(entry);
  }

  @Override
  public boolean isEntryWriteable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return _secMgr.isEntryWriteable(entry, principal);
  }

  @Override
  public boolean isEntryDeleteable(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryDeleteable(entry);
  }

  @Override
  public boolean isEntryDeleteable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return _secMgr.isEntryDeleteable(entry, principal);
  }

  @Override
  public boolean isEntryPermissionable(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryPermissionable(entry);
  }

  @Override
  public boolean isEntryPermissionable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return _secMgr.isEntryPermissionable(entry, principal);
  }

  @Override
  public boolean isEntryOwner(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryOwner(entry);
  }

  @Override
  public boolean isEntryUnlocked(FileSystemEntry entry) throws BridelinException
  {
    return _secMgr.isEntryUnlocked(entry);
  }
}
