package blackboard.cms.bridelin.impl;

import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.cms.bridelin.security.GroupManager;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is used to represent a Bb User in Bridelin. There is a little bit of caching done here on the Bb
 * side for use when logging in, and a bit of caching on the bridelin side.
 */
public final class BlackboardUser extends UserBase
{
  /**
   * New-style principal IDs: "BB:U:guest" for the guest, otherwise "BB:U:" followed by the user
   * Id's external string.
   */
  public static final String PRINCIPAL_ID_PREFIX = "BB:U:";
  /**
   * Old-style principal IDs carry the user name, e.g. "U:student1".
   */
  public static final String OLD_PRINCIPAL_ID_PREFIX = "U:";

  // Context attribute; while it is set, the group setup is redone on every request for the groups
  public static final String STATE = "bb.bridelin.state";

  // This is a set of "global" groups - the ones with global power, not
  // specific course access.
  private List<Group> _globalGroups = new ArrayList<Group>();

  /**
   * Only internalSetup sets this, and the STATE context attribute overrides it (see hasBeenSetup).
   */
  private boolean _hasBeenSetup = false;

  private User _user;

  /**
   * Shared by all instances and created lazily on first use by getCache.
   */
  private static BridelinGroupCache _cache;


  /**
   * Act as if we are the current user, and return the list of groups (as Bridelin Groups) which we are a
   * part of.
   */
  public static List<String> getContextUserGroups() throws BridelinException
  {
    UserBase user = BlackboardUser.buildBlackboardUser(ContextManagerFactory.getInstance().getContext().getUser());

    return Arrays.asList(user.getUserGroupMembership());
  }


  /**
   * Builds the Bridelin principal for a blackboard user, using the guest user if none is given.
   * Built principals are cached per user.
   */
  public static UserBase buildBlackboardUser(User p_bbUser)
  {
    User localBBUser = p_bbUser;
    boolean isGuest = false;
    String principalID = null;
    UserBase bridelinUser = null;

    // Checks on the incoming user object, return if needed.
    try
    {
      // A null user means the guest, and so does a user named exactly "guest". The prefix on both
      // sides of the check makes it a plain user name comparison.
      if (localBBUser == null)
      {
        localBBUser = UserDbLoader.Default.getInstance().loadGuestUser();
        isGuest = true;
      }
      else if ((PRINCIPAL_ID_PREFIX + "guest").equals(PRINCIPAL_ID_PREFIX + localBBUser.getUserName()))
      {
        isGuest = true;
      }

      // Check if we already have the principal built.
      bridelinUser = BlackboardUserSessionCache.getFromCache(localBBUser);
    
      // A cached principal is returned as is, so flushCache must run after the Blackboard user
      // changes.
      if (bridelinUser != null)
      {
        return bridelinUser;
      }

      // Not found. We'll need to build it in stages now.
      // First, create the object from the persistent data.
      // Create the principal ID

      if (isGuest)
      {
        // The guest always gets this fixed ID, independent of the guest user's Id.
        principalID = PRINCIPAL_ID_PREFIX + "guest";
      }
      else
      {
        // This can be null if the guest user cannot be loaded for the comparison.
        principalID = bbUserIdToBridelinPrincipalID(localBBUser.getId());
      }

    }
    catch (Exception exc)
    {
      // Any failure so far is logged only at debug level and returns null, so callers must handle
      // a null principal.
      LogServiceFactory.getInstance().logDebug("could not access user account", exc);
      return null;
    }

    // This short-lived principal is built only to read the home directory Bridelin already stores
    // for this ID; it is replaced below.
    bridelinUser = new BlackboardUser(principalID, localBBUser.getUserName(), localBBUser.getEmailAddress());
    VirtualServer l_vserver = null;
    String l_homeDirName = null;
    boolean l_doesHomeDirExist = true;
    String l_displayName = null;

    // Now that the object is here, we need to fill in all of the blanks.
    try
    {
      // The guest always uses the default home directory and is marked as existing, so it is never
      // stored. Its display name is the localized UNAUTHENTICATED string.
      if (isGuest)
      {
        l_homeDirName = BridelinUserDir.getUserHomeDirectory(localBBUser);
        l_vserver = BridelinData.getVirtualServer();
        l_doesHomeDirExist = true;
        l_displayName = LocalizationUtil.getBundleString("cs_permissions", "UNAUTHENTICATED");
      }
      else
      {
        l_homeDirName = bridelinUser.getHomeDirectoryName();
        l_vserver = bridelinUser.getHomeDirectoryVirtualServer();

        // A null or empty stored home directory means none was set yet. The default is computed
        // now and stored after the full principal is built.
        if (l_homeDirName == null || "".equals(l_homeDirName))
        {
          l_doesHomeDirExist = false;
          l_homeDirName = BridelinUserDir.getUserHomeDirectory(localBBUser);
          l_vserver = BridelinData.getVirtualServer();
        }

      }

    }
    catch (BridelinException l_xe)
    {
      LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser.constructor:", l_xe);
      return null;
    }

    // For non-guests displayName is null here, so getDisplayName falls back to the user's short
    // formatted name.
    bridelinUser = new BlackboardUser(localBBUser, principalID, l_vserver, l_homeDirName, l_displayName);

    try
    {
      // The home directory is written only when none existed before.
      if (!l_doesHomeDirExist)
        bridelinUser.setHomeDirectory(l_homeDirName, l_vserver);
    }
    catch (BridelinException l_xe)
    {
      // If storing fails, the stored name is read again. A non-empty one is used with the default
      // virtual server. Otherwise the build ends with null and nothing is cached.
      try
      {
        BlackboardUser l_userForRetry = new BlackboardUser(principalID, localBBUser.getUserName(), localBBUser.getEmailAddress());
        l_homeDirName = l_userForRetry.getHomeDirectoryName();
      }
      catch (BridelinException xe)
      {
        l_homeDirName = "";
      }
      if (StringUtil.isEmpty(l_homeDirName))
      {
        LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser setting home dir:", l_xe);
        return null;
      }
      else
      {
        bridelinUser = new BlackboardUser(localBBUser, principalID, l_vserver, l_homeDirName, l_displayName);
      }
    }

    // Cache the built principal
    BlackboardUserSessionCache.setCache(localBBUser, bridelinUser);

    return bridelinUser;
  }


  public User getUser()
  {
    return _user;
  }


  public boolean equals(Object obj)
  {
    if (_user != null && _user.isGuest())
    {
      return obj instanceof BlackboardUser && ((BlackboardUser) obj)._user != null && ((BlackboardUser) obj)._user.isGuest();
    }

    return super.equals(obj);
  }


  public int hashCode()
  {
    if (_user != null)
    {
      return _user.hashCode();
    }

    return super.hashCode();
  }


  /**
   * If the context has the internal state attribute, then we need to go do the setup again;
   * Otherwise, we need to return the cached value of true/false
   */
  private boolean hasBeenSetup()
  {
    // If the context has the state attribute, do the internal
    // setup unconditionally again.
    if (ContextManagerFactory.getInstance().getContext().getAttribute(STATE) != null)
    {
      // While the STATE attribute is set, every call reports "not set up", forcing internalSetup
      // to run again on each request.
      return false;
    }

    return _hasBeenSetup;
  }


  /**
   * Override the superclass to add the global groups and the validated portfolio groups to the
   * group membership.
   */
  public String[] getGroupMembership()
    throws BridelinException
  {
    // Setup runs before the availability check, so even unavailable users load their global
    // groups.
    if (!hasBeenSetup())
    {
      internalSetup();
    }

    try
    {
      // An unavailable user belongs to no groups at all, not even the groups Bridelin itself
      // reports.
      if (!getUser().getIsAvailable())
      {
        return new String[0];
      }
      // Start with our global list, then add all the rests

      ArrayList<String>  stringList = new ArrayList<String>();
      // Null groups and groups without a principal ID are skipped.
      Iterator<Group>  itr = _globalGroups.iterator();
      while (itr.hasNext())
      {
        Group grp = itr.next();
        if (grp != null)
        {
          String prId = grp.getPrincipalID();
          if (prId != null)
          {
            stringList.add(prId);
          }
        }
      }
      // Add the rest:
      Set<String> set = PortfolioAuthUtil.retrieveValidatedPortfolios();
      // Each validated portfolio ID becomes a portfolio group principal ID.
      Iterator<String> itr2 = set.iterator();

      while (itr2.hasNext())
      {
        String id = itr2.next();
        stringList.add(PortfolioGroup.toBridelinGroupPrincipalID(id));
      }

      // Bridelin's own memberships are appended last; duplicates are not removed.
      String[] l_bridelinGroups = super.getGroupMembership();

      for (String l_bridelinGroup : l_bridelinGroups)
        stringList.add(l_bridelinGroup);

      String[] pids = new String[stringList.size()];
      stringList.toArray(pids);

      return pids;
    }
    catch (Exception  e)
    {
      // Any failure, runtime ones included, surfaces as PlugInException.
      throw new PlugInException(e.getMessage(), e);
    }
  }


  /**
   * Overriding the superclass to guarantee that some default is specified.
   */
  public String getPrincipalImplName()
    throws BridelinException
  {
    String l_return = super.getPrincipalImplName();

    // A null implementation name falls back to BlackboardPrincipalMgr.
    if (l_return == null)
    {
      l_return = getDefaultPrincipalManagerImplClassName();
    }

    return l_return;
  }


  public static Id bridelinUserPrincipalIDToId(String principalID)
    throws PersistenceException
  {
    Id id = null;
    try
    {
      // principalID must not be null. "BB:U:guest" maps to the guest's Id, "BB:U:<x>" maps to an
      // Id built from <x>, and anything else, including old "U:" IDs, gives null.
      if ((PRINCIPAL_ID_PREFIX + "guest").equals(principalID))
        id = UserDbLoader.Default.getInstance().loadGuestUser().getId();
      else if (principalID.startsWith(PRINCIPAL_ID_PREFIX))
        id = Id.generateId(User.DATA_TYPE, principalID.substring(PRINCIPAL_ID_PREFIX.length()));
    }
    catch (KeyNotFoundException knfe)
    {
      // Ignoring for this case, we have a null return
    }

    return id;
  }


  public static String bbUserIdToBridelinPrincipalID(Id id)
    throws PersistenceException
  {
    try
    {
      // This is the inverse of bridelinUserPrincipalIDToId. If the guest user cannot be loaded, null
      // is returned rather than a principal ID.
      if (id.equals(UserDbLoader.Default.getInstance().loadGuestUser().getId()))
      {
        return PRINCIPAL_ID_PREFIX + "guest";
      }
      else
        return PRINCIPAL_ID_PREFIX + id.getExternalString();
    }
    catch (KeyNotFoundException knfe)
    {
    }// swallow
    return null;
  }

  public static String bbUsernameToBridelinPrincipalID(String username)
    throws PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadByUserName(username);
    
    return bbUserIdToBridelinPrincipalID(user.getId());
  }

  public static User getBbUserFromPrincipalId(String principalID)
    throws PlugInException
  {
    // Non-"BB:U:" IDs return null without touching the database.
    if(!principalID.startsWith(PRINCIPAL_ID_PREFIX))
    {
      return null;
    }
  
    try
    {
      Id userId = bridelinUserPrincipalIDToId(principalID);
      return (User)UserDbLoader.Default.getInstance().loadById(userId);
    }
    catch (KeyNotFoundException knfe)
    {
      return null;
    }
    catch (PersistenceException e)
    {
      throw new PlugInException("Error", e);
    }
  }

 public static String bridelinUserOldPrincipalIDToUserName(String principalID)
  {
    // The prefix is not checked; the input must start with "U:", e.g. "U:student1" gives
    // "student1".
    return principalID.substring(OLD_PRINCIPAL_ID_PREFIX.length());
  }


  public static String bbUserNameToBridelinOldPrincipalID(String username)
  {
    return OLD_PRINCIPAL_ID_PREFIX + username;
  }


  /**
   * Redoes the group setup for this user if it is not already set up.
   * 
   * @throws PlugInException
   */
  public void refreshData()
    throws PlugInException
  {
    internalSetup();
  }


  /**
   * Construct the principal's URL
   * 
   * @param p_context
   *    the context object
   * @return the principal's URL
   */
  public String getPrincipalURL(BridelinServletContext p_context)
    throws com.bridelin.common.api.BridelinException
  {

    String l_url = null;

    ContextConfigData l_config = p_context.getContextConfigData();
    WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
    // Gives the common host plus an HTTP-safe path "<prefix>/bb/<users segment>/<principal ID>".
    l_url = ServletUtil.getCommonHost(null, p_context) + ServletUtil.string2HttpSafe(l_app.getPrincipalServletOutPrefix() + "/bb/" + BlackboardPrincipalMgr.getUsersURLSegment() + "/" + getID());

    return l_url;
  }


  protected String getDefaultPrincipalManagerImplClassName()
  {
    return BlackboardPrincipalMgr.class.getName();
  }


  /**
   * Clear the cache for this user; should be called when changes happen to the user definition in BB code.
   */
  public static void flushCache(User user)
  {
    flushCache(user, true);
  }


  /**
   * @param user
   *          a bbUser that is to be purged from cache.
   * @param flushBridelinCaches
   *          whether the bridelin user cache for the user is flushed too.
   */
  static void flushCache(User user, boolean flushBridelinCaches)
  {
    // The key must match the external-string key that internalSetup uses, or stale groups stay
    // cached.
    getCache().flush(user.getId().toExternalString());

    // The principals keyed against a specific session need to be cleared also
    BlackboardUserSessionCache.flush(user);

    if (flushBridelinCaches)
    {
      try
      {
        String principalId = bbUserIdToBridelinPrincipalID(user.getId());

        // The ID is null when the guest lookup fails; the Bridelin flush is then skipped.
        if (principalId != null)
        {
          com.bridelin.workflow.security.GlobalUserCacheManager.flushCacheForUser(principalId);
        }
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logError("Unable to flush Bridelin cache for user ID: " + user.getId(), pe);
      }
    }
  }


  public static void flushAll()
  {
    getCache().flushAll();

    // The principals keyed against a specific session need to be cleared also
    BlackboardUserSessionCache.flushAll();
  }


  /**
   * Loads the global groups of the user, from the cache if present.
   */

  private void internalSetup()
    throws PlugInException
  {
    // Skip if already set up.
    if (!hasBeenSetup())
    {
      // This is the same key that flushCache uses to evict the user's groups.
      String key = getUser().getId().toExternalString();
      try
      {
        // see what we got from the cache, if anything.
        List<Group> groups = getCache().get(key);

        // Didn't find it in the cache, need to do things.
        if (groups == null)
        {
          groups = new ArrayList<Group>();

          // userInitialize logs persistence and security errors instead of throwing, so a partial
          // list can be cached and reused until flushed.
          userInitialize(this, groups);

          // save it off in the cache
          getCache().put(key, groups);
        }

        // The list is the cached instance, shared by all principals of this user.
        _globalGroups = groups;
        _hasBeenSetup = true;
      }
      catch (Exception l_ex)
      {
        LogServiceFactory.getInstance().logError("Exception occurred in BlackboardUser.internalSetup:", l_ex);
        throw new PlugInException("BlackboardUser.internalSetup:181 ", l_ex);
      }
    }
  }


  /**
   * Collects the system role, institution role and group manager plugin groups of the user.
   * Errors are logged as warnings.
   */
  private static void userInitialize(BlackboardUser p_user, List<Group> globalGroups)
  {
    try
    {
      User user = p_user.getUser();
      ContextCachingLSLoader.loadCoursesByUserId(user.getId());

      // set the system role
      BlackboardSystemRoleGroup sg = BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(user.getSystemRole());
      if (sg != null)
      {
        globalGroups.add(sg);
      }

      // Each institution role the user holds adds one group when a group can be built for it.
      List<PortalRole> portalRoles = PortalRoleDbLoader.Default.getInstance().loadAllByUserId(user.getId(), null);

      for (int i = 0; i < portalRoles.size(); i++)
      {
        PortalRole pRole = portalRoles.get(i);
        BlackboardInstitutionRoleGroup gg = BlackboardInstitutionRoleGroup.buildBlackboardInstitutionRoleGroup(pRole);

        if (gg != null)
        {
          globalGroups.add(gg);
        }
      }

      // Get all of the roles that have the groups.view entitlement 
      Set<CourseMembership.Role> rawRolesWithViewGroups = RoleUtil.getAllCourseRolesWithEntitlement("course.groups.VIEW");

      HashSet<String> rolesWithViewGroups = new HashSet<String>();
      if (rawRolesWithViewGroups != null)
      {
        for (CourseMembership.Role role : rawRolesWithViewGroups)
        {
          if (role != null)
          {
            rolesWithViewGroups.add(role.getIdentifier());
          }
        }
      }

      // Initialize the group manager plugin groups
      Collection<GroupManager> gMgrs = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.bridelin.groupManager");
      // Every registered group manager extension adds its groups for this user.
      for (GroupManager gMgr : gMgrs)
      {
        globalGroups.addAll(gMgr.getGroupMembership(p_user));
      }
    }
    catch (PersistenceException | WFSSecurityException l_ex)
    {
      LogServiceFactory.getInstance().logWarning("exception during BlackboardUser.setup", l_ex);
    }
  }


  private BlackboardUser(User bbUser, String principalID, VirtualServer homevserver, String homeDirName, String displayName)
  {
    super(principalID,
        bbUser.getUserName(),
        getDisplayName(bbUser, displayName),
        BridelinData.getPrincipalLocation(),
        homevserver,
        homeDirName,
        Parameters.getDefaultLanguage(),
        3,
        Parameters.getDefaultTimezone(),
        bbUser.getEmailAddress(),
        "",
        ServletUtil.getGMT(),
        ServletUtil.getGMT(),
        new byte[0]);

    _user = bbUser;
  }


  private static String getDisplayName(User bbUser, String displayName)
  {
    if (StringUtil.isEmpty(displayName))
    {
      LocaleManager lm = null;
      // A failing locale manager is ignored; the display name then stays as given, which may be
      // null or empty.
      try { lm = LocaleManagerFactory.getInstance(); } catch (RuntimeException e) { /* ignore */ }
      if (null != lm)
      {
        return lm.getLocale().formatName(bbUser, BbLocale.Name.SHORT);
      }
    }
    return displayName;
  }

  private BlackboardUser(String p_principalId, String p_userID, String p_emailAddress)
  {
    super(p_principalId, p_userID, p_emailAddress);
  }


  /** Return the singleton instance of the cache */
  private static final BridelinGroupCache getCache()
  {
    // Lazy creation; the first call builds the single shared instance.
    if (null == _cache)
      _cache = new BridelinGroupCache();

    return _cache;
  }

  private static final class BridelinGroupCache extends SimpleCache
  {
    private static final String CACHE_NAME = "bridelinPrincipalCache";

    public BridelinGroupCache()
    {
      super(new String[] { CACHE_NAME });
    }

    public List<Group> get(String id)
    {
      List<Group> groups = (List<Group>)getCache().get(CACHE_NAME, id);
      return groups;
    }


    public void put(String id, List<Group> groups)
    {
      getCache().put(CACHE_NAME, id, groups);
    }


    public void flush(String id)
    {
      getCache().flush(CACHE_NAME, id);
    }


    public void flushAll()
    {
      getCache().flushAll(CACHE_NAME);
    }
  }

}// BlackboardUser
