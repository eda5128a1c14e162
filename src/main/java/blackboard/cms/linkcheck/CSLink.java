/*
 * Holds one referenced content-system item found in content, together with its resolved path, an
 * optional version reference, a check status, a MIME type, a lock flag and the set of places that
 * refer to it. The constructor resolves the path from the reference key in one of four ways,
 * depending on the key's form. Status, version, MIME type and locks are filled in afterwards
 * through setters by the link checker. Sources are collected in a set, so repeated references from
 * one source count once.
 */
package blackboard.cms.linkcheck;

import blackboard.base.GenericFieldComparator;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinWebdavUtil;
import blackboard.persist.Id;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CSLink
{
  /**
   * Status codes. Which one applies is decided outside this class.
   */
  public static final int STATUS_OK = 1;

  public static final int STATUS_NOT_FOUND = 2;

  public static final int STATUS_CANT_CHANGE_PERM = 3;

  public static final int STATUS_NEEDS_PERM_CHANGE = 4;

  private final String _refKey;

  private String _path;

  private String _versionUrl;

  /**
   * Stays 0 for plain and colon keys. The two lookup forms set it to -1, and the checker
   * overwrites it once a version is resolved.
   */
  private int _versionID = 0;

  private int _status;

  private final Set<LinkSource> _linkSources;

  private String _mimeType;

  private boolean _hasLocks = false;

  public CSLink(String refkey, Context ctx)
  {
    _refKey = refkey;
    // Keys beginning "/_xy-" are version URLs. Path and version URL both start as the key, and the
    // path is replaced by the entry's name if the WebDAV lookup finds it.
    if (refkey.startsWith("/_xy-"))
    {
      _versionUrl = refkey;
      _versionID = -1;
      _path = refkey;
      try
      {
        // The context is committed before the lookup. If lookup fails it is rolled back, and the
        // path stays equal to the raw key.
        ctx.commitContext();
        BridelinWebdavUtil.BridelinWebdavResourceHelper xwrh = BridelinWebdavUtil.BridelinWebdavResourceHelper
            .getBridelinWebdavResourceHelper(BridelinContextUtil.getVirtualServer(), refkey, true, ctx);
        FileSystemEntry fse = xwrh.getEntry();
        if (fse != null)
        {
          _path = fse.getName();
        }
      }
      catch (BridelinException e)
      {
        try
        {
          ctx.rollbackContext();
        }
        catch (BridelinException e1)
        {
        }
      }
    }
    else if (refkey.contains("xid-"))
    {
      FileSystemEntry fse = BridelinFileSystemUtil.loadFileSystemEntryByRequest(refkey, ctx);
      if (fse != null)
      {
        _path = fse.getName();
      }
      else
      {
        _path = refkey;
      }
      _versionUrl = null;
      _versionID = -1;
    }
    else if (refkey.contains(":"))
    {
      // Splits at the first colon. "a/b.txt:v-3" gives path "a/b.txt" and version URL "v-3".
      _path = refkey.substring(0, refkey.indexOf(":"));
      _versionUrl = refkey.substring(refkey.indexOf(":") + 1);
    }
    else
    {
      _path = refkey;
      _versionUrl = null;
    }
    _linkSources = new HashSet<LinkSource>();
  }

  public String getRefKey()
  {
    return _refKey;
  }

  public int getStatus()
  {
    return _status;
  }

  public void setStatus(int istatus)
  {
    _status = istatus;
  }

  public String getPath()
  {
    return _path;
  }

  public String getVersionUrl()
  {
    return _versionUrl;
  }

  public int getVersionID()
  {
    return _versionID;
  }

  public void setVersionID(int versionID)
  {
    _versionID = versionID;
  }

  public String getMimeType()
  {
    return _mimeType;
  }

  public void setMimeType(String strMimeType)
  {
    _mimeType = strMimeType;
  }

  public boolean getHasLocks()
  {
    return _hasLocks;
  }

  public void setHasLocks(boolean blnHasLocks)
  {
    _hasLocks = blnHasLocks;
  }

  public void addLinkSource(LinkSource source)
  {
    _linkSources.add(source);
  }

  public Iterator<LinkSource> getLinkSources()
  {
    // Order is unspecified because the sources are kept in a HashSet.
    return _linkSources.iterator();
  }
  
  /**
   * Identifies one piece of content that references the link by name and id. Two sources are equal
   * only when both match.
   */
  public static class LinkSource
  {
    private final Id _id;
    private final String _name;

    public LinkSource(String name, Id id)
    {
      _name = name;
      _id = id;
    }

    public String getName()
    {
      return _name;
    }
    public Id getId()
    {
      return _id;
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof LinkSource)
      {
        LinkSource ls = (LinkSource)obj;
        return (_name.equals(ls.getName()) && _id.equals(ls.getId()));
      }
      
      return false;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // Combines both fields with the usual factor of 31, treating a null field as 0.
      result = prime * result + ((_id == null) ? 0 : _id.hashCode());
      result = prime * result + ((_name == null) ? 0 : _name.hashCode());
      return result;
    }
  }
  
  public static class PathComparator extends GenericFieldComparator<CSLink>
  {
    private static final long serialVersionUID = 3483450434085444855L;
    
    public PathComparator()
    {
      // Compares links through the value returned by getPath, looked up by method name.
      super(true, "getPath", CSLink.class);
    } 
  }
}
