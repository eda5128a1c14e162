/*
 * Turns a content link string into content-system identifiers: permanent id, docstore id, version,
 * parent id and link resource id. The constructor formats the string and passes it to init. Init
 * rejects the input, decodes it, strips any pid segment and the web parts of the address, and then
 * either parses ids with a regex or looks the document up by path. The getters load the Resource
 * lazily through getResource and cache it. The location, validity and availability are also cached
 * after the first call, and isValid depends on getLocation having filled _location.
 */
package blackboard.cms.platform.contentsystem.data;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.util.api.ServletUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentSystemResourceURL implements ResourceURL
{

	/**
	 * Matches a segment such as "/pid-123-dt-content-rid-45_1-2/": group 2 is the parent key,
	 * group 4 the data type key, group 6 the link resource id and group 7 an optional version,
	 * which may be empty.
	 */
	private static final Pattern PID_PATTERN = Pattern.compile("/(pid-)(\\d+)(-dt-)(\\w+)(-rid-)(\\d+_\\d+)-?(\\d*)?/");

	/**
	 * Matches an optional "xid-" prefix, two digit runs joined by an underscore and an optional
	 * "-version", so "/xid-12_34-5" yields permanent id "12_34", docstore id "34" and version 5.
	 */
	private static final Pattern PERMANENT_ID_PATTERN = Pattern.compile("/(xid-)?(\\d+)_(\\d+)-?(\\d*)?");

	private String _permanentId;

	private String _docstoreId;

	private String _location;

	/**
	 * -1 means no version, and getPermanentId then leaves off the "-version" suffix.
	 */
	private int _version = -1;

	private Id _parentId = Id.UNSET_ID;

	private String _linkResourceId;

	private int _linkResourceVersion = -1;

	private ResourceURL.Availability _userAccessible = null;

	/**
	 * Stays null until isValid first computes it, and is then reused.
	 */
	private Boolean _isValid = null;

	/**
	 * Returned by getLocation when no location was resolved and there is no permanent id to
	 * resolve one from.
	 */
	private String _origLocation;

	// Cache the resource
	private Resource _resource;

  public ContentSystemResourceURL(String url)
  {
    init(ResourceUtil.formatPathElement(url));
  }
  
	private void init(String url)
	{
		//Store original location to fall back to in case the url
		//cannot be resolved.
		_origLocation = url;
		
		// An early return leaves _location empty, so isValid reports false while getLocation still
		// returns the original string.
		if (StringUtil.isEmpty(url) || url.contains("../")) {
		  //Guard against path spoofing with double dots
          return;
		}
		
		/**
		 * guard against trusted cross domain URLs
		 */
		if(UrlUtil.isExternalUrlTrustHostHeader(url)) {
		  return;
		}
		
        String decodedUrl = decodeUrl(url);
		
		// The pid segment has to be removed first: normalizeInternalPaths leaves any path that
		// starts with "/pid-" unchanged.
		String entry = processPid(decodedUrl);
		entry = clearURLWebComponents(entry);

		if (StringUtil.isEmpty(entry))
		{
			return;
		}

		// Constructed URLs and paths whose second character is a digit, such as "/12_34", are
		// parsed for ids; any other path is resolved through the document manager.
		if (ResourceUtil.isASConstructedURL(entry) || (entry.length() > 1 && Character.isDigit(entry.charAt(1))))
			handleBbConstructedUrl(entry);
		else
			handleUnresolvedPathUrl(entry);
	}

    /**
     * Use httpURISafe2String to try full sanitization of URL path value.
     * If that fails, fall back to decode url; if decoding fails as well, log it
     * and use the original passed value.
     * A leading underscore is removed from the result.
     * @param url raw input
     * @return sanitized/decoded value
     */
    private String decodeUrl(String url)
    {
        try
        {
            url = ServletUtil.httpURISafe2String(url);
        }
        catch (Exception e)
        {
            try
            {
                url = UrlUtil.decodeUrl(url);
            }
            catch (Exception exc)
            {
                // log and use original as is
                String msg = String.format("Exception during url sanitization using as is [%s]", url);
                LogServiceFactory.getInstance().logDebug(msg, exc);
            }
        }
        
        // Only one leading underscore is dropped, so "_12_34" becomes "12_34".
        if (!url.startsWith("_"))
        {
            return url;
        }
        
        return url.replaceFirst("_", "");
    }

	private void handleBbConstructedUrl(String entry)
	{
		Matcher m = PERMANENT_ID_PATTERN.matcher(entry);

		// With no match, _permanentId stays null, and getResource then never tries a lookup.
		if (!m.find())
		{
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(m.group(2));
		sb.append("_");
		sb.append(m.group(3));
		_permanentId = sb.toString();
		_docstoreId = m.group(3);
		String v = m.group(4);
		// Group 4 is empty rather than null when there is no version, because of the "\\d*" part
		// of the pattern.
		if (StringUtil.notEmpty(v))
			_version = Integer.parseInt(v);

	}

	private String processPid(String url)
	{
		Matcher m = PID_PATTERN.matcher(url);

		if (!m.find())
		{
			return url;
		}

		String pid = m.group(2);
		String dtKey = m.group(4);

		try
		{
			// If the key does not form a persistence id, _parentId stays UNSET_ID, but the link
			// resource id and version below are still recorded.
			_parentId = Id.generateId(ResourceUtil.getDataType(dtKey), pid);
		}
		catch (PersistenceException e)
		{
			//Not a persistence object, but don't fail
		}

		_linkResourceId = m.group(6);
		String v = m.group(7);
		if (StringUtil.notEmpty(v))
		{
			_linkResourceVersion = Integer.parseInt(v);
		}

		// The matched segment is replaced by a single slash, so "/pid-1-dt-x-rid-2_1/f.txt"
		// becomes "/f.txt".
		return m.replaceFirst("/");
	}

	private void handleUnresolvedPathUrl(String url)
	{
		DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
		_resource = docMgr.getDocumentWithAdminContext(url);
		if (null == _resource)
		{
			// The lookup is retried with everything after "/courses/1/" rewritten under
			// "courses/": "/a/courses/1/b/f.txt" becomes "courses/b/f.txt", which is then
			// normalized against the TLD name.
			int pos = url.indexOf("/courses/1/");
			if (pos >= 0)
			{
				url = String.format("courses/%s", url.substring(pos + "/courses/1/".length()));
				String location = ResourceUtil.normalizeResourceLocation(BridelinData.Internal.getTLDName(), url);
				_resource = docMgr.getDocumentWithAdminContext(location);
			}
			if (null == _resource)
			{
				return;
			}
		}

		if (_resource.getType() == Resource.Type.FILE)
		{
			// Only files carry a version, so folders keep -1.
			_version = ((ResourceFile) _resource).getVersion();
		}
		_location = _resource.getLocation();
		_permanentId = _resource.getPermanentId();
		_docstoreId = extractDocstoreId(_permanentId);
	}


/**
 * Reduces a full or relative URL to a single-slash-rooted path with no host, stub, webdav or webui
 * prefix, and no query string. Empty input is returned as given.
 */
public static String clearURLWebComponents(String entry) {
    
    if(StringUtil.isEmpty(entry))
		return entry;

    //remove protocol and host if this was a full url
    //if full URL parsing fails, just continue
    if(entry.startsWith("http")) {
      try {
        URL url = new URL(entry);
        String host = (url.getPort() > 0) ? String.format("%s:%d", url.getHost(), url.getPort()) : url.getHost(); 
        entry = stripFragment(entry, host);
      } 
      catch (MalformedURLException e) {
      }
    }
    
    entry = stripFragment(entry, "@X@EmbeddedFile.requestUrlStub@X@");

    // The leading slash is added before prefix matching because the prefixes and the internal-path
    // keys are matched from a leading slash.
    if(!entry.startsWith("/")) {
      entry = "/" + entry;
    }
    
    entry = stripFragment(entry, BridelinData.getWebdavPrefix());
    entry = stripFragment(entry, BridelinData.getWebuiPrefix());
    entry = stripFragment(entry, "/webui");

    entry = ContentSystemResourceURL.normalizeInternalPaths(entry);
    
    // Strip the query string params if there is one
	StringTokenizer tkn = new StringTokenizer(entry, "?");
	if (tkn.hasMoreTokens())
	{
		entry = tkn.nextToken();
	}
	
	// Strip url slashes
	entry = UrlUtil.stripUrlSlashes(entry);
	
	// If nothing is left after the slashes are stripped, an empty value is returned instead of a
	// bare "/".
	if(StringUtil.isEmpty(entry)) {
	  return entry;
	}
	
	return "/" + entry;    
  }
  
  @VisibleForTesting
  static String normalizeInternalPaths(String url) {
    // Rewrites "/<internalName>/rest" to "<TLDName>/rest". Only constants whose TLD name starts
    // with "/internal" are tried, and the first match in enum order wins.
    if (StringUtil.isEmpty(url) || url.startsWith("/pid-")) {
      return url;
    }
    
    for(BridelinData x : BridelinData.values()) {
      if (x.getTLDName().startsWith("/internal")) {
        String key = String.format("%s%c", x.getInternalName(), '/');
        if(!key.startsWith("/")) {
          key = "/" + key;
        }
        
        if(url.startsWith(key)) {
          String txt = stripFragment(url, key);
          return String.format("%s%c%s", x.getTLDName(), '/', txt);
        }
      }
    }
        
    return url;
  }
  
  /**
   * Drops everything before the first occurrence of the fragment and then removes the fragment, so
   * ("/x/webui/b", "/webui") gives "/b". Text without the fragment is returned unchanged.
   */
  private static String stripFragment(String url, String fragment) {
    int pos = url.indexOf(fragment);
    if (pos < 0)
    {
      return url;
    }
    url = url.substring(pos);
    return StringUtil.replace(url, fragment, "");	
  }
	
	/**
	 * Takes the second underscore-separated token, so "12_34" gives "34". With fewer than two
	 * tokens it returns an empty string.
	 */
	private String extractDocstoreId(String permanentId) 
	{
		StringTokenizer tkn = new StringTokenizer(permanentId, "_");
		if(tkn.countTokens() < 2)
		{
			return "";
		}
		
		tkn.nextToken();
		return tkn.nextToken();
	}

	@Override
	public String getPermanentId()
	{

		// For permanent id "12_34" with version 5 the result is "12_34-5".
		if (_version == -1)
			return _permanentId;

		StringBuilder sb = new StringBuilder(_permanentId);
		sb.append("-");
		sb.append(_version);

		return sb.toString();
	}

	public String getDocstoreId()
	{
		return _docstoreId;
	}

	@Override
	public int getVersion()
	{
		return _version;
	}

	@Override
	public String getBaseName()
	{
	  Resource resource = getResource();
	  if (resource == null)
		return null;
	  
	  return resource.getBaseName();
	}

	@Override
	public String getMimeType()
	{
	  Resource resource = getResource();
	  if (resource == null)
		return null;
	  
	  // Folders have no MIME type, and any other resource is cast to ResourceFile.
	  if (resource.getType() == Resource.Type.FOLDER)
		return null;
	  else
		return ((ResourceFile)resource).getMimeType();
	}

	public Resource.Type getType()
	{
	  Resource resource = getResource();
	  if (resource == null)
		return null;
	  
	  return resource.getType();
	}

	private Resource getResource()
	{
	  // Paths that were resolved in init already hold the resource. Id-parsed URLs load it here
	  // once by permanent id with admin context.
	  if (_resource == null && StringUtil.notEmpty(_permanentId))
		_resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentWithAdminContext(_permanentId);
	  return _resource;
	}

	public void setVersion(int version)
	{

		_version = version;
	}

	@Override
	public String getLocation()
	{
		// When only a permanent id is known, the location is resolved from the resource and any
		// exception is swallowed. In this branch the result can be null rather than the original
		// string.
		if (!StringUtil.notEmpty(_location) && !StringUtil.isEmpty(_permanentId))
		{
			try
			{
				Resource resource = getResource();
				if(resource != null)
				{
					_location = resource.getLocation();
				}
			}
			catch (Exception e)
			{
				// Location stays unresolved
			}

			return _location;
		}
		
		return StringUtil.notEmpty(_location) ? _location : _origLocation;
	}

	@Override
	public Id getParentId()
	{
		return _parentId;
	}

	@Override
	public String getLinkResourceId()
	{
		return _linkResourceId;
	}

	@Override
	public int getLinkResourceVersion()
	{
		return _linkResourceVersion;
	}

	public String getLinkResourceToken()
	{
		// A token is built only for a valid PkId parent. The id and version "45_1" and 2 give
		// "45_1-2", and a version of 0 or less adds no suffix.
		if (Id.isValid(_parentId) && _parentId instanceof PkId)
		{
			StringBuilder xidStrBuf = new StringBuilder();
			xidStrBuf.append(_linkResourceId);
			if (_linkResourceVersion > 0)
			{
				xidStrBuf.append("-").append(_linkResourceVersion);
			}
			return ResourceUtil.getResourceLinkToken(_parentId, xidStrBuf.toString());
		}

		return "";
	}

	public ResourceURL.Availability getUserAvailability()
	{
		if (_userAccessible == null)
		{
			String location = getLocation();
			// isValid is tested first, so location is only examined when it holds a resolved
			// value. "bbupload:" locations and unresolved URLs are Undefined, and a failed access
			// check makes the URL Protected.
			if (isValid() && !location.startsWith("bbupload:"))
			{
				try
				{
					ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsAccessible(location);
					_userAccessible = ResourceURL.Availability.Accessible;
				}
				catch (Exception e)
				{
					_userAccessible = ResourceURL.Availability.Protected;
				}
			}
			else
			{
				_userAccessible = ResourceURL.Availability.Undefined;
			}
		}

		return _userAccessible;
	}

	/**
	 * @return isValid result for Url, true when a resource location could be resolved
	 */
	@Override
	public boolean isValid()
	{
		if (_isValid == null)
		{
			// Called for its side effect of filling _location.
			getLocation();
			_isValid = StringUtil.notEmpty(_location);
		}
		return _isValid;
	}
}
