// Stand-in for the storage server's stored entry: the data of one directory or file held in memory.
package com.bridelin.fileSystem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node
{
  /** One stored version of a file. */
  public static class Version
  {
    public int id;
    public long blobId;
    public byte[] content;
    public String mimeType;
    public Timestamp created;
    public String createdBy;

    Version copy()
    {
      Version v = new Version();
      v.id = id; v.blobId = blobId; v.content = content; v.mimeType = mimeType; v.created = created; v.createdBy = createdBy;
      return v;
    }
  }

  /** Rights of one principal on an entry; null means not set. */
  public static class Ace
  {
    public String principalId;
    public Boolean read, write, delete, admin;
    // inherited rights handed to new children of a directory
    public Boolean inheritRead, inheritWrite, inheritDelete, inheritAdmin;

    public Ace copy()
    {
      Ace a = new Ace();
      a.principalId = principalId; a.read = read; a.write = write; a.delete = delete; a.admin = admin;
      a.inheritRead = inheritRead; a.inheritWrite = inheritWrite; a.inheritDelete = inheritDelete; a.inheritAdmin = inheritAdmin;
      return a;
    }
  }

  /** A lock on a file: only its owner is ever asked for. */
  public static class Lock
  {
    public String owner;
  }

  public long id;
  public String docstore;
  public String virtualServer;
  public String path;
  public boolean directory;
  public boolean topLevel;
  public String owner;
  public String createdBy;
  public String lastUpdatedBy;
  public Timestamp created;
  public Timestamp updated;
  public String contentType;
  public boolean revisionable;
  public boolean logging;
  public List<Version> versions = new ArrayList<Version>();
  public long quota = -1L;
  public boolean quotaProtected;
  public String trashcan;
  public boolean deleted;
  public String deletedFrom;
  public Map<String, Ace> aces = new LinkedHashMap<String, Ace>();
  public Map<String, Object> properties = new LinkedHashMap<String, Object>();
  public List<Lock> locks = new ArrayList<Lock>();

  public String getEntryID()
  {
    return id + "_" + docstore;
  }

  public Version latest()
  {
    return versions.isEmpty() ? null : versions.get(versions.size() - 1);
  }

  public Version version(int versionId)
  {
    for (Version v : versions)
    {
      if (v.id == versionId)
      {
        return v;
      }
    }
    return null;
  }

  public long size()
  {
    Version v = latest();
    return (v == null || v.content == null) ? 0L : v.content.length;
  }

  public Node copy()
  {
    Node n = new Node();
    n.copyFrom(this);
    return n;
  }

  public void copyFrom(Node o)
  {
    id = o.id; docstore = o.docstore; virtualServer = o.virtualServer; path = o.path; directory = o.directory;
    topLevel = o.topLevel; owner = o.owner; createdBy = o.createdBy; lastUpdatedBy = o.lastUpdatedBy;
    created = o.created; updated = o.updated; contentType = o.contentType; revisionable = o.revisionable;
    logging = o.logging; quota = o.quota; quotaProtected = o.quotaProtected; trashcan = o.trashcan;
    deleted = o.deleted; deletedFrom = o.deletedFrom;
    versions = new ArrayList<Version>();
    for (Version v : o.versions) versions.add(v.copy());
    aces = new LinkedHashMap<String, Ace>();
    for (Map.Entry<String, Ace> e : o.aces.entrySet()) aces.put(e.getKey(), e.getValue().copy());
    properties = new LinkedHashMap<String, Object>(o.properties);
    locks = new ArrayList<Lock>(o.locks);
  }
}
