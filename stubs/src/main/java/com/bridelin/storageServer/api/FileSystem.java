// Stand-in for the storage server's file system API: finds, creates, copies, moves and deletes entries in the
// in-memory store, checking rights through the context and recording changes for rollback.
package com.bridelin.storageServer.api;

import com.bridelin.common.PlugIns;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanResult;
import com.bridelin.fileSystem.Entry;
import com.bridelin.fileSystem.MemoryStore;
import com.bridelin.fileSystem.Node;
import com.bridelin.fileSystem.StorageTables;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.virusScan.InternalVirusScanFile;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileSystem
{
  /** Task operation type of entries created through the API. */
  public static final int OPERATION_API = 1;
  /** Task operation type of entries created through WebDAV. */
  public static final int OPERATION_WEBDAV = 12;

  private static ContextImpl impl(Context ctx)
  {
    return (ContextImpl)ctx;
  }

  private static String userId(Context ctx) throws BridelinException
  {
    UserBase u = ctx.getContextUser();
    return u == null ? null : u.getPrincipalID();
  }

  /** The entry at a path if it exists and the context may read it, else null. */
  public static FileSystemEntry findEntry(VirtualServer vs, String name, boolean lock, Context ctx)
    throws BridelinException
  {
    // An entry id ("<number>_<docstore>", optionally "-<version>") names the entry or that version.
    if (name != null && name.matches("\\d+_\\d+(-\\d+)?")) return findEntryFromEntryID(name, lock, ctx);
    Node n = MemoryStore.get().byPath(name);
    if (n == null)
    {
      return null;
    }
    Entry e = Entry.wrap(n, ctx);
    return ctx.isEntryReadable(e) ? e : null;
  }

  public static FileSystemEntry getEntry(VirtualServer vs, String name, boolean lock, Context ctx)
    throws BridelinException
  {
    return findEntry(vs, name, lock, ctx);
  }

  public static boolean entryExists(VirtualServer vs, String name, Context ctx) throws BridelinException
  {
    return MemoryStore.get().byPath(name) != null;
  }

  /** Finds an entry by "<number>_<docstore>" id, with an optional "-<version>" suffix. */
  public static FileSystemEntry findEntryFromEntryID(String entryId, boolean lock, Context ctx)
    throws BridelinException
  {
    if (entryId == null)
    {
      return null;
    }
    String id = entryId;
    Integer version = null;
    int dash = id.indexOf('-');
    if (dash > 0)
    {
      try
      {
        version = Integer.valueOf(id.substring(dash + 1));
      }
      catch (NumberFormatException e)
      {
        // not a version suffix
      }
      id = id.substring(0, dash);
    }
    Node n = MemoryStore.get().byId(id);
    if (n == null)
    {
      return null;
    }
    Entry e = Entry.wrap(n, ctx);
    if (!ctx.isEntryReadable(e))
    {
      return null;
    }
    if (version != null && e instanceof FileSystemFile)
    {
      ((FileSystemFile)e).setFileVersionTarget(version.intValue());
    }
    return e;
  }

  public static FileSystemTopLevelDirectory findTopLevelDirectoryEntry(VirtualServer vs, String name, Context ctx)
    throws BridelinException
  {
    Node n = MemoryStore.get().byPath(name);
    return (n != null && n.topLevel) ? (FileSystemTopLevelDirectory)Entry.wrap(n, ctx) : null;
  }

  public static FileSystemTopLevelDirectory createTopLevelDirectory(CreateTopLevelDirectoryData data, Context ctx)
    throws BridelinException
  {
    String path = MemoryStore.normalize(data.getName());
    if (!"/".equals(MemoryStore.parentOf(path)))
    {
      throw new InvalidEntryNameException("Not a top-level name: " + data.getName());
    }
    if (MemoryStore.get().byPath(path) != null)
    {
      throw new DuplicateEntryException("Entry exists: " + path);
    }
    Node n = MemoryStore.get().newNode(path, true, data.getOwnerPrincipalID());
    n.topLevel = true;
    add(n, OPERATION_API, ctx);
    StorageTables.syncFile(n, n);
    return (FileSystemTopLevelDirectory)Entry.wrap(n, ctx);
  }

  public static FileSystemDirectory createDirectory(CreateDirectoryData data, Context ctx) throws BridelinException
  {
    return createDirectory(data, OPERATION_API, ctx);
  }

  public static FileSystemDirectory createDirectory(CreateDirectoryData data, int operationType, Context ctx)
    throws BridelinException
  {
    Node parent = writableParent(data.getParentName(), ctx);
    String name = checkName(data.getName());
    String path = MemoryStore.join(parent.path, name);
    if (MemoryStore.get().byPath(path) != null)
    {
      throw new DuplicateEntryException("Entry exists: " + path);
    }
    Node n = MemoryStore.get().newNode(path, true, data.getOwnerPrincipalID());
    n.quota = data.getQuota();
    n.quotaProtected = data.isQuotaProtected();
    inheritAces(parent, n);
    add(n, operationType, ctx);
    StorageTables.syncFile(n, n);
    return (FileSystemDirectory)Entry.wrap(n, ctx);
  }

  public static FileSystemFile createFile(CreateFileData data, Context ctx) throws BridelinException
  {
    byte[] content;
    try
    {
      content = read(data.getInputStream());
    }
    catch (IOException e)
    {
      throw new EntryWriteException("Cannot read content for " + data.getName(), e);
    }
    return createFile(data, content, ctx);
  }

  /** Creates (or, with the overwrite flag, replaces the content of) a file with the given bytes. */
  public static FileSystemFile createFile(CreateFileData data, byte[] content, Context ctx) throws BridelinException
  {
    return createFile(data, content, OPERATION_API, ctx);
  }

  public static FileSystemFile createFile(CreateFileData data, byte[] content, int operationType, Context ctx)
    throws BridelinException
  {
    Node parent = writableParent(data.getParentName(), ctx);
    String name = checkName(data.getName());
    String path = MemoryStore.join(parent.path, name);
    Node existing = MemoryStore.get().byPath(path);
    Node n;
    if (existing != null)
    {
      if (!data.getOverwriteFlag() || existing.directory)
      {
        throw new DuplicateEntryException("Entry exists: " + path);
      }
      Entry e = Entry.wrap(existing, ctx);
      if (!ctx.isEntryWriteable(e))
      {
        throw new EntryWriteException("Not allowed to change " + path);
      }
      checkQuota(parent.path, content.length - existing.size());
      impl(ctx).recordChange(existing);
      n = existing;
      Node.Version v = newVersion(content, data.getMimeType(), ctx);
      if (n.revisionable || n.versions.isEmpty())
      {
        v.id = n.versions.isEmpty() ? 1 : n.latest().id + 1;
        n.versions.add(v);
      }
      else
      {
        v.id = n.latest().id;
        n.versions.set(n.versions.size() - 1, v);
      }
      if (data.getMimeType() != null)
      {
        n.contentType = data.getMimeType();
      }
      n.updated = MemoryStore.now();
      n.lastUpdatedBy = userId(ctx) != null ? userId(ctx) : n.lastUpdatedBy;
      StorageTables.syncFile(n, n);
      entryUpdated(Entry.wrap(n, ctx));
    }
    else
    {
      checkQuota(parent.path, content.length);
      n = MemoryStore.get().newNode(path, false, data.getOwnerPrincipalID());
      if (userId(ctx) != null)
      {
        n.createdBy = userId(ctx);
        n.lastUpdatedBy = n.createdBy;
      }
      n.contentType = data.getMimeType();
      Node.Version v = newVersion(content, data.getMimeType(), ctx);
      v.id = 1;
      n.versions.add(v);
      inheritAces(parent, n);
      add(n, operationType, ctx);
      StorageTables.syncFile(n, n);
    }
    scan(n, ctx);
    return (FileSystemFile)Entry.wrap(n, ctx);
  }

  private static Node.Version newVersion(byte[] content, String mimeType, Context ctx) throws BridelinException
  {
    Node.Version v = new Node.Version();
    v.blobId = MemoryStore.get().nextBlobId();
    v.content = content;
    v.mimeType = mimeType;
    v.created = MemoryStore.now();
    v.createdBy = userId(ctx);
    return v;
  }

  /** Runs the registered virus scanner on new content; a fixed copy replaces the stored bytes. */
  private static void scan(Node n, Context ctx) throws BridelinException
  {
    VirusScan2 scanner = PlugIns.instance(PlugIns.VIRUS_SCANNER, VirusScan2.class);
    if (scanner == null)
    {
      return;
    }
    Node.Version v = n.latest();
    InternalVirusScanFile file = new InternalVirusScanFile(MemoryStore.baseOf(n.path), v.content, n.docstore, v.blobId);
    VirusScanResult result;
    try
    {
      result = scanner.scan(file);
    }
    catch (PlugInException e)
    {
      throw new StorageServerException("Virus scan failed for " + n.path, e);
    }
    if (result != null && result.isFixed() && result.getFixedFile() != null)
    {
      try
      {
        v.content = result.getFixedFile().getContent();
      }
      catch (IOException e)
      {
        throw new StorageServerException("Cannot read the fixed copy of " + n.path, e);
      }
      finally
      {
        if (result.getFixedFile() != file && result.getFixedFile().isFile())
        {
          result.getFixedFile().delete();
        }
      }
    }
  }

  private static byte[] read(InputStream in) throws IOException
  {
    if (in == null)
    {
      return new byte[0];
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int r;
    while ((r = in.read(buf)) > 0)
    {
      out.write(buf, 0, r);
    }
    return out.toByteArray();
  }

  private static String checkName(String name) throws BridelinException
  {
    if (name == null || name.isEmpty() || name.contains("/") || ".".equals(name) || "..".equals(name))
    {
      throw new InvalidEntryNameException("Invalid entry name: " + name);
    }
    return name;
  }

  private static Node writableParent(String parentName, Context ctx) throws BridelinException
  {
    Node parent = MemoryStore.get().byPath(parentName);
    if (parent == null || !parent.directory)
    {
      throw new EntryReadException("No such directory: " + parentName);
    }
    if (!ctx.isEntryWriteable(Entry.wrap(parent, ctx)))
    {
      throw new EntryWriteException("Not allowed to create entries in " + parentName);
    }
    return parent;
  }

  /** Every quota at or above the directory must have room for the extra bytes, unless size management is off. */
  private static void checkQuota(String dirPath, long extra) throws BridelinException
  {
    if (extra <= 0)
    {
      return;
    }
    String path = dirPath;
    while (true)
    {
      Node n = MemoryStore.get().byPath(path);
      if (n != null && n.topLevel
          && "IGNORE_QUOTAS_AND_SIZES".equals(n.properties.get(TopLevelDirectory.SIZE_MANAGEMENT_KEY)))
      {
        return;
      }
      if (n != null && n.quota >= 0 && MemoryStore.get().totalSize(n.path) + extra > n.quota)
      {
        throw new QuotaExceededException("Quota of " + n.path + " exceeded");
      }
      if ("/".equals(path))
      {
        return;
      }
      path = MemoryStore.parentOf(path);
    }
  }

  /** New entries take the rights their parent hands down to children. */
  private static void inheritAces(Node parent, Node child)
  {
    for (Node.Ace a : parent.aces.values())
    {
      if (a.inheritRead == null && a.inheritWrite == null && a.inheritDelete == null && a.inheritAdmin == null)
      {
        continue;
      }
      Node.Ace c = new Node.Ace();
      c.principalId = a.principalId;
      c.read = a.inheritRead;
      c.write = a.inheritWrite;
      c.delete = a.inheritDelete;
      c.admin = a.inheritAdmin;
      if (child.directory)
      {
        c.inheritRead = a.inheritRead;
        c.inheritWrite = a.inheritWrite;
        c.inheritDelete = a.inheritDelete;
        c.inheritAdmin = a.inheritAdmin;
      }
      child.aces.put(c.principalId, c);
    }
  }

  private static void add(Node n, int operationType, Context ctx) throws BridelinException
  {
    MemoryStore.get().add(n);
    impl(ctx).recordCreate(n);
    impl(ctx).addEvent(new FileSystemEntryCreatedEvent(n.getEntryID(), n.path, userId(ctx), operationType));
  }

  /** Notes an update of an entry for the listeners. */
  public static void entryUpdated(FileSystemEntry e) throws BridelinException
  {
    if (e instanceof Entry)
    {
      Entry en = (Entry)e;
      en.context().addEvent(new FileSystemEntryEvent(FileSystemEntryEvent.UPDATED, en.getEntryID(), en.getName(),
                                                     userId(en.context())));
    }
  }

  public static FileSystemEntry copy(Entry source, int versionId, String parentName, String name, String ownerId,
                                     boolean overwrite, Context ctx) throws BridelinException
  {
    Node src = source.node();
    if (src.directory)
    {
      String target = MemoryStore.join(MemoryStore.normalize(parentName), name);
      if (target.equals(src.path) || target.startsWith(src.path + "/"))
      {
        throw new InvalidRequestException("Cannot copy " + src.path + " into itself");
      }
      FileSystemDirectory dir;
      Node existing = MemoryStore.get().byPath(target);
      if (existing != null && existing.directory && overwrite)
      {
        dir = (FileSystemDirectory)Entry.wrap(existing, ctx);
      }
      else
      {
        CreateDirectoryData d = new CreateDirectoryData(source.getVirtualServer(), parentName, name, ownerId);
        dir = createDirectory(d, ctx);
      }
      for (Node child : MemoryStore.get().children(src.path))
      {
        Entry ce = Entry.wrap(child, ctx);
        if (ctx.isEntryReadable(ce))
        {
          copy(ce, -1, dir.getName(), MemoryStore.baseOf(child.path), ownerId, overwrite, ctx);
        }
      }
      return dir;
    }
    Node.Version v = versionId > 0 ? src.version(versionId) : src.latest();
    if (v == null)
    {
      throw new StorageServerException("No version " + versionId + " of " + src.path);
    }
    CreateFileData d = new CreateFileData(source.getVirtualServer(), parentName, name,
                                          v.mimeType != null ? v.mimeType : src.contentType, ownerId, null);
    d.setOverwriteFlag(overwrite);
    FileSystemFile copy = createFile(d, v.content == null ? new byte[0] : v.content.clone(), ctx);
    Node cn = ((Entry)copy).node();
    cn.properties.putAll(src.properties);
    return copy;
  }

  public static void move(Entry source, String parentName, String name, boolean overwrite, Context ctx)
    throws BridelinException
  {
    Node src = source.node();
    if (!ctx.isEntryDeleteable(source))
    {
      throw new EntryDeleteException("Not allowed to move " + src.path);
    }
    Node parent = writableParent(parentName, ctx);
    String target = MemoryStore.join(parent.path, checkName(name));
    if (target.equals(src.path))
    {
      return;
    }
    if (target.startsWith(src.path + "/"))
    {
      throw new InvalidRequestException("Cannot move " + src.path + " into itself");
    }
    Node existing = MemoryStore.get().byPath(target);
    if (existing != null)
    {
      if (!overwrite)
      {
        throw new DuplicateEntryException("Entry exists: " + target);
      }
      delete(Entry.wrap(existing, ctx), true, ctx);
    }
    String oldPath = src.path;
    List<Node> nodes = MemoryStore.get().subtree(oldPath);
    for (Node n : nodes)
    {
      impl(ctx).recordChange(n);
    }
    for (Node n : nodes)
    {
      MemoryStore.get().repath(n, target + n.path.substring(oldPath.length()));
      if (!n.directory)
      {
        StorageTables.syncFile(n, n);
      }
    }
    src.updated = MemoryStore.now();
    entryUpdated(source);
  }

  /**
   * Deletes an entry. Unless permanent, an entry below a directory with a trashcan is moved into that trashcan
   * (and marked deleted) instead.
   */
  public static void delete(Entry entry, boolean permanently, Context ctx) throws BridelinException
  {
    Node n = entry.node();
    if (!permanently && !n.deleted)
    {
      String trash = trashcanFor(n.path);
      if (trash != null && MemoryStore.get().byPath(trash) != null && !n.path.startsWith(trash + "/")
          && !n.path.equals(trash))
      {
        String name = MemoryStore.baseOf(n.path);
        String target = MemoryStore.join(trash, name);
        int i = 1;
        while (MemoryStore.get().byPath(target) != null)
        {
          target = MemoryStore.join(trash, name + "(" + i++ + ")");
        }
        String from = n.path;
        ContextImpl c = impl(ctx);
        for (Node sub : MemoryStore.get().subtree(from))
        {
          c.recordChange(sub);
        }
        for (Node sub : MemoryStore.get().subtree(from))
        {
          MemoryStore.get().repath(sub, target + sub.path.substring(from.length()));
          sub.deleted = true;
        }
        n.deletedFrom = from;
        c.addEvent(new FileSystemEntryEvent(FileSystemEntryEvent.DELETED, n.getEntryID(), from, userId(ctx)));
        return;
      }
    }
    List<Node> nodes = MemoryStore.get().subtree(n.path);
    ContextImpl c = impl(ctx);
    for (int i = nodes.size() - 1; i >= 0; i--)
    {
      Node sub = nodes.get(i);
      c.recordChange(sub);
      MemoryStore.get().remove(sub);
      if (!sub.directory)
      {
        StorageTables.syncFile(null, sub);
      }
    }
    c.addEvent(new FileSystemEntryEvent(FileSystemEntryEvent.DELETED, n.getEntryID(), n.path, userId(ctx)));
  }

  private static String trashcanFor(String path)
  {
    String p = MemoryStore.parentOf(path);
    while (true)
    {
      Node n = MemoryStore.get().byPath(p);
      if (n != null && n.trashcan != null && !n.trashcan.isEmpty())
      {
        return MemoryStore.normalize(n.trashcan);
      }
      if ("/".equals(p))
      {
        return null;
      }
      p = MemoryStore.parentOf(p);
    }
  }

  /** Permanently removes everything in a directory's trashcan. */
  public static void emptyTrashcan(FileSystemDirectory dir, Context ctx) throws BridelinException
  {
    String trash = dir.getTrashcanPath();
    if (trash == null || trash.isEmpty())
    {
      return;
    }
    for (Node child : MemoryStore.get().children(trash))
    {
      delete(Entry.wrap(child, ctx), true, ctx);
    }
  }
}
