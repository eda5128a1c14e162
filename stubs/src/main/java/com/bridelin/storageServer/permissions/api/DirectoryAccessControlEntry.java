// Stand-in for the storage server's directory access control entry: adds the rights handed down to new children.
package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;

public class DirectoryAccessControlEntry extends AccessControlEntry
{
  public DirectoryAccessControlEntry(Entry entry, Node.Ace ace)
  {
    super(entry, ace);
  }

  /**
   * Sets this directory's rights and the rights its new children inherit (nulls leave a right as it is); with recurse
   * the same settings go to every entry below.
   */
  public void setAccessControlEntry(boolean recurse, Boolean read, Boolean write, Boolean delete, Boolean admin,
                                    Boolean childRead, Boolean childWrite, Boolean childDelete, Boolean childAdmin)
    throws BridelinException
  {
    apply(_ace, read, write, delete, admin, childRead, childWrite, childDelete, childAdmin);
    store();
    if (recurse)
    {
      for (Node n : MemoryStore.get().subtree(_entry.node().path))
      {
        if (n == _entry.node())
        {
          continue;
        }
        Entry e = Entry.wrap(n, _entry.context());
        Node.Ace a = n.aces.containsKey(_ace.principalId) ? n.aces.get(_ace.principalId).copy() : new Node.Ace();
        a.principalId = _ace.principalId;
        apply(a, read, write, delete, admin, n.directory ? childRead : null, n.directory ? childWrite : null,
              n.directory ? childDelete : null, n.directory ? childAdmin : null);
        e.storeAce(a);
      }
    }
  }

  private static void apply(Node.Ace a, Boolean read, Boolean write, Boolean delete, Boolean admin, Boolean childRead,
                            Boolean childWrite, Boolean childDelete, Boolean childAdmin)
  {
    if (read != null) a.read = read;
    if (write != null) a.write = write;
    if (delete != null) a.delete = delete;
    if (admin != null) a.admin = admin;
    if (childRead != null) a.inheritRead = childRead;
    if (childWrite != null) a.inheritWrite = childWrite;
    if (childDelete != null) a.inheritDelete = childDelete;
    if (childAdmin != null) a.inheritAdmin = childAdmin;
  }
}
