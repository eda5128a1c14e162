// Stand-in for the storage server's standard security manager: checks owners and access control entries
// (the principal's own, its groups' and everyone's) on the entry and, where unset, on its ancestors.
package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSystemStandardSecurityManager implements FileSystemSecurityManager6
{
  private static final FileSystemStandardSecurityManager INSTANCE = new FileSystemStandardSecurityManager();

  protected static final int READ = 0;
  protected static final int WRITE = 1;
  protected static final int DELETE = 2;
  protected static final int ADMIN = 3;

  protected FileSystemStandardSecurityManager()
  {
  }

  public static FileSystemStandardSecurityManager getInstance()
  {
    return INSTANCE;
  }

  /** Bandwidth is not metered by the stand-in: never exceeded. */
  public boolean verifyBandwidth(VirtualServer vServer, String directory, Context context) throws BridelinException
  {
    return true;
  }

  @Override
  public boolean isEntryReadable(FileSystemEntry entry) throws BridelinException
  {
    return isEntryReadable(entry, entry.getAccessingUser());
  }

  @Override
  public boolean isEntryReadable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return check(entry, principal, READ);
  }

  @Override
  public boolean isEntryWriteable(FileSystemEntry entry) throws BridelinException
  {
    return isEntryWriteable(entry, entry.getAccessingUser());
  }

  @Override
  public boolean isEntryWriteable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return check(entry, principal, WRITE) && isEntryUnlocked(entry);
  }

  @Override
  public boolean isEntryDeleteable(FileSystemEntry entry) throws BridelinException
  {
    return isEntryDeleteable(entry, entry.getAccessingUser());
  }

  @Override
  public boolean isEntryDeleteable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return check(entry, principal, DELETE) && isEntryUnlocked(entry);
  }

  @Override
  public boolean isEntryPermissionable(FileSystemEntry entry) throws BridelinException
  {
    return isEntryPermissionable(entry, entry.getAccessingUser());
  }

  @Override
  public boolean isEntryPermissionable(FileSystemEntry entry, Principal principal) throws BridelinException
  {
    return check(entry, principal, ADMIN);
  }

  @Override
  public boolean isEntryOwner(FileSystemEntry entry) throws BridelinException
  {
    UserBase user = entry.getAccessingUser();
    return user != null && PrincipalManager.doPrincipalsMatch(entry.getEntryOwnerPrincipalID(), user.getPrincipalID());
  }

  @Override
  public boolean isEntryUnlocked(FileSystemEntry entry) throws BridelinException
  {
    Node n = node(entry);
    if (n == null || n.locks.isEmpty())
    {
      return true;
    }
    UserBase user = entry.getAccessingUser();
    for (Node.Lock l : n.locks)
    {
      if (user == null || !PrincipalManager.doPrincipalsMatch(l.owner, user.getPrincipalID()))
      {
        return false;
      }
    }
    return true;
  }

  private static Node node(FileSystemEntry entry)
  {
    return (entry instanceof Entry) ? ((Entry)entry).node() : null;
  }

  /**
   * The owner may do everything. Otherwise the nearest entry (the entry itself, then its ancestors) that has a setting
   * for the right, among the ACEs of the principal, its groups, authenticated users and all principals, decides: a
   * grant wins over a denial on the same entry.
   */
  protected boolean check(FileSystemEntry entry, Principal principal, int right) throws BridelinException
  {
    Node n = node(entry);
    if (n == null)
    {
      return false;
    }
    List<String> ids = principalIds(principal);
    if (principal != null && PrincipalManager.doPrincipalsMatch(n.owner, principal.getPrincipalID()))
    {
      return true;
    }
    String path = n.path;
    Node current = n;
    while (true)
    {
      if (current != null)
      {
        Boolean decided = null;
        for (Node.Ace ace : current.aces.values())
        {
          if (!contains(ids, ace.principalId))
          {
            continue;
          }
          Boolean value = current == n ? right(ace, right) : inherited(ace, right);
          if (value != null)
          {
            decided = (decided == null) ? value : (decided || value);
          }
        }
        if (decided != null)
        {
          return decided;
        }
      }
      if ("/".equals(path))
      {
        return false;
      }
      path = MemoryStore.parentOf(path);
      current = MemoryStore.get().byPath(path);
    }
  }

  private static boolean contains(List<String> ids, String id)
  {
    for (String s : ids)
    {
      if (PrincipalManager.doPrincipalsMatch(s, id))
      {
        return true;
      }
    }
    return false;
  }

  private static Boolean right(Node.Ace ace, int right)
  {
    switch (right)
    {
      case READ: return ace.read;
      case WRITE: return ace.write;
      case DELETE: return ace.delete;
      default: return ace.admin;
    }
  }

  private static Boolean inherited(Node.Ace ace, int right)
  {
    Boolean own = right(ace, right);
    Boolean inh;
    switch (right)
    {
      case READ: inh = ace.inheritRead; break;
      case WRITE: inh = ace.inheritWrite; break;
      case DELETE: inh = ace.inheritDelete; break;
      default: inh = ace.inheritAdmin; break;
    }
    return inh != null ? inh : own;
  }

  /** The principal, its groups, and the public principals everyone (or every signed-in user) belongs to. */
  protected static List<String> principalIds(Principal principal) throws BridelinException
  {
    List<String> ids = new ArrayList<String>();
    ids.add(PrincipalManager.ALL_PRINCIPALS_ID);
    if (principal == null)
    {
      return ids;
    }
    String id = principal.getPrincipalID();
    if (id != null)
    {
      ids.add(id);
      if (!PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(id))
      {
        ids.add("AUTHENTICATED@PUBLIC");
      }
    }
    if (principal instanceof UserBase)
    {
      String[] groups = ((UserBase)principal).getUserGroupMembership();
      if (groups != null)
      {
        ids.addAll(Arrays.asList(groups));
      }
    }
    return ids;
  }
}
