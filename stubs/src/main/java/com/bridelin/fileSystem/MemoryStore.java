// Stand-in for the storage server's document store: directories and files held in memory by path and by entry id.
package com.bridelin.fileSystem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MemoryStore
{
  /** Name (and number) of the one document store. */
  public static final String DOCSTORE = "1";

  private static final MemoryStore INSTANCE = new MemoryStore();

  private final Map<String, Node> _byId = new LinkedHashMap<String, Node>();
  private final TreeMap<String, Node> _byPath = new TreeMap<String, Node>();
  private long _nextId = 1L;
  private long _nextBlob = 1L;

  public static MemoryStore get()
  {
    return INSTANCE;
  }

  private MemoryStore()
  {
    Node root = new Node();
    root.id = 0L;
    root.docstore = DOCSTORE;
    root.path = "/";
    root.directory = true;
    root.owner = "NO_USER@PUBLIC";
    root.createdBy = root.owner;
    root.lastUpdatedBy = root.owner;
    root.created = now();
    root.updated = root.created;
    _byId.put(root.getEntryID(), root);
    _byPath.put(root.path, root);
  }

  public static Timestamp now()
  {
    return new Timestamp(System.currentTimeMillis());
  }

  public static String normalize(String path)
  {
    if (path == null || path.isEmpty())
    {
      return "/";
    }
    String p = path.replace('\\', '/');
    while (p.contains("//"))
    {
      p = p.replace("//", "/");
    }
    if (!p.startsWith("/"))
    {
      p = "/" + p;
    }
    if (p.length() > 1 && p.endsWith("/"))
    {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  public static String parentOf(String path)
  {
    String p = normalize(path);
    int i = p.lastIndexOf('/');
    return i <= 0 ? "/" : p.substring(0, i);
  }

  public static String baseOf(String path)
  {
    String p = normalize(path);
    return p.substring(p.lastIndexOf('/') + 1);
  }

  public static String join(String parent, String name)
  {
    String p = normalize(parent);
    return p.equals("/") ? "/" + name : p + "/" + name;
  }

  public synchronized Node byPath(String path)
  {
    return _byPath.get(normalize(path));
  }

  public synchronized Node byId(String entryId)
  {
    return _byId.get(entryId);
  }

  public synchronized Node byBlob(long blobId)
  {
    for (Node n : _byId.values())
    {
      for (Node.Version v : n.versions)
      {
        if (v.blobId == blobId)
        {
          return n;
        }
      }
    }
    return null;
  }

  public synchronized List<Node> children(String path)
  {
    String p = normalize(path);
    String prefix = p.equals("/") ? "/" : p + "/";
    List<Node> result = new ArrayList<Node>();
    for (Node n : _byPath.tailMap(prefix, false).values())
    {
      if (!n.path.startsWith(prefix))
      {
        break;
      }
      if (n.path.indexOf('/', prefix.length()) < 0)
      {
        result.add(n);
      }
    }
    return result;
  }

  /** The entry and everything below it, parents before children. */
  public synchronized List<Node> subtree(String path)
  {
    String p = normalize(path);
    List<Node> result = new ArrayList<Node>();
    Node self = _byPath.get(p);
    if (self != null)
    {
      result.add(self);
    }
    String prefix = p.equals("/") ? "/" : p + "/";
    for (Node n : _byPath.tailMap(prefix, false).values())
    {
      if (!n.path.startsWith(prefix))
      {
        break;
      }
      result.add(n);
    }
    return result;
  }

  public synchronized List<Node> all()
  {
    return new ArrayList<Node>(_byId.values());
  }

  public synchronized Node newNode(String path, boolean directory, String owner)
  {
    Node n = new Node();
    n.id = _nextId++;
    n.docstore = DOCSTORE;
    n.path = normalize(path);
    n.directory = directory;
    n.owner = owner;
    n.createdBy = owner;
    n.lastUpdatedBy = owner;
    n.created = now();
    n.updated = n.created;
    return n;
  }

  public synchronized long nextBlobId()
  {
    return _nextBlob++;
  }

  public synchronized void add(Node n)
  {
    _byId.put(n.getEntryID(), n);
    _byPath.put(n.path, n);
  }

  public synchronized void remove(Node n)
  {
    _byId.remove(n.getEntryID());
    if (_byPath.get(n.path) == n)
    {
      _byPath.remove(n.path);
    }
  }

  /** Changes the path of a node already stored (callers move children themselves). */
  public synchronized void repath(Node n, String newPath)
  {
    if (_byPath.get(n.path) == n)
    {
      _byPath.remove(n.path);
    }
    n.path = normalize(newPath);
    _byPath.put(n.path, n);
  }

  /** Puts a saved state back: a null state removes the node that was created. */
  public synchronized void restore(String entryId, Node live, Node saved)
  {
    if (saved == null)
    {
      if (live != null)
      {
        remove(live);
      }
      return;
    }
    Node target = live != null ? live : saved;
    if (live != null && _byPath.get(live.path) == live)
    {
      _byPath.remove(live.path);
    }
    target.copyFrom(saved);
    _byId.put(entryId, target);
    _byPath.put(target.path, target);
  }

  /** Total size of the files at and below a path. */
  public synchronized long totalSize(String path)
  {
    long total = 0L;
    for (Node n : subtree(path))
    {
      if (!n.directory)
      {
        total += n.size();
      }
    }
    return total;
  }
}
