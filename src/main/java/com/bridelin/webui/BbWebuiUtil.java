package com.bridelin.webui;

import blackboard.cms.artifact.ArtifactManagerFactory;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.platform.log.LogServiceFactory;
import blackboard.text.content.ContentUtil;
import blackboard.util.CdnUtil;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.api.ServletUtil;

/**
 * Helpers for building webui and webdav URLs for bridelin entries.
 *
 */
public class BbWebuiUtil
{
  /**
   * Starts at a random value and increments on each call.
   */
  private static int COUNTER = ServletUtil.getRandom();

  
  /**
   * get the mime-Type for this entry.
   * 
   * @param entry the entry to check
   * @return the javaweb standard mime-type;
   * @throws BridelinException on error
   */
  public static String getMimeType(FileSystemEntry entry)
    throws BridelinException
  {
    return getMimeType(entry, null);
  }
  
  public static String getMimeType(FileSystemEntry entry,
      Boolean isArtifact)
    throws BridelinException
  {
    // Checked first, so such an entry reports its content type whether it is a file or a
    // directory.
    if(BridelinUtil.isXapp(entry))
    {
      return entry.getFileContentType();
    }
    else if (entry instanceof FileSystemDirectory)
    {
      return "xythoswebui/folder";
    }
    else if (entry instanceof FileSystemFile)
    {
      // Null means unknown, and only then is the artifact lookup run. Passing false skips the
      // lookup and yields the file's own mime type.
      if(null == isArtifact)
      {
        isArtifact = ArtifactManagerFactory.getInstance()
            .getIsAsArtifact(entry);
      }

      if (isArtifact)
      {
        return "xythoswebui/artifact";
      }

      return ((FileSystemFile)entry).getFileMimeType();
    }

    // Entries that are neither a directory nor a file get an empty type.
    return "";
  }

  public static String getFileTypeDescription(FileSystemEntry entry)
    throws BridelinException
  {
    return ContentUtil.getFileTypeDescription(entry.getName(),
        getMimeType(entry),
        false);
  }
  
  public static String getImageURL(FileSystemEntry entry, boolean isLarge)
  {
    return getImageURL(entry, isLarge ? WebuiIcon.IconSize.StandardLarge : 
      WebuiIcon.IconSize.StandardSmall);
  }
  
  public static String getImageURL(FileSystemEntry entry, boolean isLarge, String mimeType)
  {
    return getImageURL(entry, isLarge ? WebuiIcon.IconSize.StandardLarge : 
      WebuiIcon.IconSize.StandardSmall, mimeType);
  }

  public static String getImageURL(FileSystemEntry entry, WebuiIcon.IconSize iconSize)
  {
    return getImageURL(entry, iconSize, null);
  }

  public static String getImageURL(FileSystemEntry entry, WebuiIcon.IconSize iconSize, String mimeType)
  {
    try
    {
      // Only null triggers the lookup. An empty string is passed through as given.
      if(mimeType == null)
        mimeType = getMimeType(entry);

      return CdnUtil.getCdnURL("/images/cs/" + 
                WebuiIcon.getIcon(mimeType, 
                                  entry.hasExistingLocks(), 
                                  iconSize));
    }
    catch(BridelinException exc)
    {
      LogServiceFactory.getInstance()
          .logDebug("Failure generating image", exc);
    }

    // Reached only after a lookup failure. It returns the icon for an empty, unlocked type, so
    // callers always get a URL.
    return CdnUtil.getCdnURL("/images/cs/" + 
                              WebuiIcon.getIcon("", false, iconSize));        
  }
  
  /**
   * Returns a relatively unique string
   * @return  a relatively unique string
   */
  static public String getUniquifier()
  {
    // Base 36 (Character.MAX_RADIX), so a counter value of 35 yields "z". After int overflow the
    // values go negative and gain a leading "-".
    return Integer.toString(++COUNTER,
        Character.MAX_RADIX);
  }
  
  public static String getBbWebuiPath(String name,
      String action, String subAction, UserBase bridelinUser)
  {
    // Null is treated as empty, giving a path of just "/webui".
    if (null == name)
    {
      name = "";
    }

    StringBuilder url = new StringBuilder();
    url.append(BridelinData.getWebuiPrefix());
    url.append(getBbWebuiRelativePath(name, action, subAction, bridelinUser));
    return url.toString();
  }

  public static String getBbWebuiRelativePath(String name,
      String action, String subAction, UserBase bridelinUser)
  {
    if (null == name)
    {
      name = "";
    }

    StringBuilder url = new StringBuilder();
    url.append("/webui");
    url.append(BridelinUtil.urlEncode(name));
    // Only name is URL-encoded. Action and subAction are appended exactly as passed.
    url.append("?action=");
    url.append(action);

    url.append("&subaction=");
    url.append(subAction);

    // A fresh uniquifier makes each generated URL differ from the previous one.
    url.append("&uniq=");
    url.append(getUniquifier());

    // Ticket-based users get bptksess=false. A null user adds nothing.
    if (null != bridelinUser &&
        Ticket.isUsingTicket(bridelinUser))
    {
      url.append("&bptksess=false");
    }
    return url.toString();
  }

  /**
   * Gets the URL for the image for this entry in the default size.
   * @param entry the entry to query
   * @return the URL for the image for this entry in the default size.
   */
  public static String getImageURL(FileSystemEntry entry)
  {
    return getImageURL(entry, false);
  }  
  
  /**
   * Gets the URL for the image for this entry in the default size, but with
   * a mimeType without checking the entry mime type. For example, to view a 
   * folder as an ITEM requires the mime-type to be determined using
   * <code>getMimeType(myFolder, false)</code> but when we have to render the
   * icon for that specific folder, we need to tell the server we're not using
   * a standard folder mime-type.
   * @param entry
   * @param mimeType
   * @return
   */
  public static String getImageURL(FileSystemEntry entry, String mimeType)
  {
    return getImageURL(entry, false, mimeType);
  }  
  
  public static String getWebdavBridelinIdURL(FileSystemEntry entry)
  {
    StringBuilder url = new StringBuilder();
    url.append(BridelinData.getWebdavPrefix());
    url.append(getBridelinIdUrl(entry));
    return url.toString();
  }

  public static String getWebdavVersionedBridelinIdURL(FileSystemEntry entry)
  {
    StringBuilder url = new StringBuilder();
    url.append(BridelinData.getWebdavPrefix());
    url.append(getVersionedBridelinIdUrl(entry));
    return url.toString();
  }
  
  public static String getWebdavURL(String name)
  {
    StringBuilder url = new StringBuilder();
    url.append(BridelinData.getWebdavPrefix());
    url.append(BridelinUtil.urlEncode(name));
    return url.toString();
  }
  
  public static boolean isFileRevisionable(FileSystemEntry entry)
  {
    if (entry instanceof FileSystemFile)
    {
      try
      {
        FileSystemFile f = (FileSystemFile)entry;
        return f.isRevisionable();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Could not handle version", e);
      }
    }
    return false;
  }
  
  public static String getWebdavURLWithParentIdToken(String name,
      String parentIdLink)
  {
    return getWebdavURLWithParentIdToken(name, parentIdLink, true);
  }

  
  public static String getWebdavURLWithParentIdToken(String name,
      String parentIdLink, boolean encodeName)
  {
    StringBuilder url = new StringBuilder();
    url.append(BridelinData.getWebdavPrefix());
    
    if (StringUtil.notEmpty(parentIdLink))
    {
      // The parent link gets a leading slash. Name follows directly with no separator added.
      url.append("/").append(parentIdLink);
    }
    
    // Pass encodeName false only when name is already encoded, otherwise it would be encoded
    // twice.
    url.append((encodeName) ? BridelinUtil.urlEncode(name) : name);
    return url.toString();
  }
  
  /**
   * Gets a valid bridelin id URL for the specified entry.
   * @param entry entry to get bridelin id URL for.
   * @return a valid bridelin id URL.
   */
  public static String getBridelinIdUrl(FileSystemEntry entry)
  {
    // The latest revision keeps the plain id. An older revision gets "-<version>", for example
    // "/xid-123_1-2".
    StringBuilder sb = new StringBuilder(BbWebuiUtil.getBridelinIdUrl(entry.getEntryID()));
    
    if (entry instanceof FileSystemFile)
    {
      try
      {
        FileSystemFile f = (FileSystemFile)entry;
        if(f.isRevisionable())
        {
          if(f.getLatestFileVersion() != f.getFileVersion())
          {
            sb.append("-");
            sb.append(f.getFileVersion());
          }
        }
      }
      catch (Exception e)
      {
        // Version lookup failures surface as unchecked exceptions, so this method declares none.
        throw new RuntimeException("Could not handle version", e);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Gets a valid bridelin id URL for the specified entry, including the revision  
   * even if the revision if the latest version.
   *  
   * @param entry entry to get bridelin id URL for.
   * @return a valid bridelin id URL.
   */
  public static String getVersionedBridelinIdUrl(FileSystemEntry entry)
  {
    StringBuilder sb = new StringBuilder(BbWebuiUtil.getBridelinIdUrl(entry.getEntryID()));
    
    if (entry instanceof FileSystemFile)
    {
      try
      {
        FileSystemFile f = (FileSystemFile)entry;
        if(f.isRevisionable())
        {
          // Unlike getBridelinIdUrl, the version is appended even for the latest revision.
          sb.append("-");
          sb.append(f.getFileVersion());
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException("Could not handle version", e);
      }
    }
    
    return sb.toString();
  }
  
  public static String getBridelinIdUrl(String xid)
  {
    String result = xid;
    
    // Null, empty, or already slash-prefixed ids are returned unchanged. "123_1" becomes
    // "/xid-123_1", while "_xy-123_1" only gains the slash.
    if (StringUtil.notEmpty(xid) && !xid.startsWith("/"))
    {
      StringBuilder sb = new StringBuilder();
      sb.append("/");
      
      if (!xid.startsWith("xid-") && !xid.startsWith("_xy-"))
      {
        sb.append("xid-");
      }
      
      sb.append(xid);
      result = sb.toString();
    }
    
    return result;
  }

  /**
   * Gets the URL for the image for the entry with this bridelin id.
   * @param bridelinId the bridelin id of the entry to query
   * @param isLarge return the large image URL if true, otherwise returns the small image URL.
   * @return the URL for the image for this entry, or an empty string if it could not be loaded.
   */
  public String getImageURL(String bridelinId, boolean isLarge)
  {
    String url = "";
    
    if(StringUtil.notEmpty(bridelinId))
    {
      Context context = null;
      
      try
      {
        context = BridelinContextUtil.getContext();
        FileSystemEntry entry = 
          BridelinFileSystemUtil.findFileSystemEntryByRequest(getBridelinIdUrl(bridelinId), context);
        url = getImageURL(entry, isLarge);
        // Committed only on success. The context is released in finally on every path.
        context.commitContext();
      }
      catch(Exception e)
      {
        // Any failure, including an unknown id, yields an empty string rather than an exception.
        url = "";
        LogServiceFactory.getInstance().logDebug("Failed to load image url for invalid entry id: " + bridelinId, e);
      }
      finally
      {
        BridelinContextUtil.releaseContext(context);
      }
    }
    
    return url;
  }
  
  /**
   * Gets the URL for the image for the entry with this bridelin id in the default size.
   * @param bridelinId the bridelin id of the entry to query
   * @return the URL for the image for this entry in the default size.
   */
  public String getImageURL(String bridelinId)
  {
    return getImageURL(bridelinId, false);
  }
}
