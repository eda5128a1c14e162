package blackboard.cms.platform.contentsystem.data;

import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of resource reference found in a request.
 */
public class ResourceRequestCache
{
  /**
   * One map serves all users, because every key is prefixed with the user's id. The cache itself
   * lives as an attribute of the Blackboard context.
   */
  private Map<String, Resource> _bridelinReferenceToResource = new HashMap<String, Resource>();

  private static final String _contextKey = "blackboard.platform.contentsystem.data.ResourceRequestCache";

  private ResourceRequestCache()
  {
  }

  /**
   * Enable the request cache for the current user.
   */
  public static void enableRequestCache()
  {
    ResourceRequestCache requestCache = getRequestCache();
    // Enabling a second time keeps the existing cache and its entries.
    if (requestCache == null)
    {
      getContext().setAttribute(_contextKey, new ResourceRequestCache());
    }
  }

  /**
   * Disable the request cache for the current user.
   */
  public static boolean disableRequestCache()
  {
    // Returns true only if a cache was present and has now been removed.
    boolean removed = getContext().removeAttribute(_contextKey) != null;
    return removed;
  }

  /**
   * Fetch the request cache for the current user.
   * 
   * @return cache if found, otherwise null
   */
  public static ResourceRequestCache getRequestCache()
  {
    return (ResourceRequestCache) getContext().getAttribute(_contextKey);
  }

  /**
   * Add a resource to the cache.
   * 
   * @param resource entry to cache.
   * @param bridelinContext off of which to base the key to cache against.
   */
  public void put(Resource resource, Context bridelinContext)
  {
    if (resource != null)
    {
      // Each resource is stored under three keys: its location, its xid URL and its permanent id.
      // get can therefore find it by any of them.
      _bridelinReferenceToResource.put(makeLookupKey(resource.getLocation(),
          bridelinContext), resource);

      String xid = ContentSystemServiceExFactory.getInstance()
          .getNavigationManager().getBridelinIdUrl(resource.getPermanentId());
      _bridelinReferenceToResource.put(makeLookupKey(xid, bridelinContext),
          resource);
      _bridelinReferenceToResource.put(makeLookupKey(resource.getPermanentId(),
          bridelinContext), resource);
    }
  }

  /**
   * Fetch the cached reference based on the full bridelin url.
   * 
   * @param bridelinId bridelin full url to fetch a cached reference for.
   * @param bridelinContext bridelin context with which to base the cache key from.
   * @return cached reference if found
   */
  public Resource get(String bridelinId, Context bridelinContext)
  {
    // Only a leading "xid-" is stripped, so "xid-abc" is looked up as "abc".
    if (bridelinId.startsWith("xid-"))
    {
      bridelinId = bridelinId.replaceFirst("xid-", "");
    }

    Resource resource = null;
    String key = makeLookupKey(bridelinId, bridelinContext);
    if (StringUtil.notEmpty(key))
    {
      // First, search exact match on key
      resource = _bridelinReferenceToResource.get(key);

      // If we didn't get a resource and the key is a path containing "xid-",
      // search xid keys for a match
      if (resource == null && key.contains("/xid-"))
      {
        // Fallback: the key made for the "/xid-..." tail, with this user's prefix, as put stores it.
        resource = _bridelinReferenceToResource.get(makeLookupKey(bridelinId.substring(bridelinId.indexOf("/xid-")), bridelinContext));
      }
    }
    return resource;
  }

  /**
   * Make a key used for caching and retrieval out of a string.
   * 
   * @param key string block used to build a key
   * @param bridelinContext context from which to identify a user id if one exists.
   * @return built key
   */
  private String makeLookupKey(String key, Context bridelinContext)
  {
    String userId = "";

    boolean isAdminSecurity = false;
    try
    {
      // If this check throws, the context is treated as not admin.
      isAdminSecurity = bridelinContext.isAdminSecurityManager();
    }
    catch (BridelinException e)
    {
    }

    if (isAdminSecurity)
    {
      // Every admin-security lookup shares the "administrator" prefix, whatever the actual user
      // is.
      userId = "administrator";
    }
    else if (bridelinContext.getContextUser() != null)
    {
      userId = bridelinContext.getContextUser().getPrincipalID();
    }

    // Principal "u1" with key "/a/b" gives "u1_/a/b". With no user and no admin security, the key
    // is left unprefixed.
    return (StringUtil.notEmpty(userId)) ? userId + "_" + key : key;
  }

  /**
   * Clear the current caches.
   */
  public void clearCache()
  {
    _bridelinReferenceToResource.clear();
  }

  /**
   * Fetch the current Blackboard context.
   * 
   * @return returns an instance of the blackboard context wrapper
   */
  private static blackboard.platform.context.Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

}
