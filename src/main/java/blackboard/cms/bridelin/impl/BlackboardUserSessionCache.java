package blackboard.cms.bridelin.impl;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

/**
 * Session-scoped cache of Bridelin user objects, keyed by Blackboard user; entries exist only for
 * the user who owns the current session.
 */
public class BlackboardUserSessionCache
{
  // helper methods
  @VisibleForTesting
  protected static String getKey(User user)
  {
    try
    {
      // A user without a modified date gets its attributes merged from the stored copy, so the key
      // below can include the modification time.
      if(null == user.getModifiedDate())
      {
        User persistedUser = UserDbLoader.Default.getInstance().loadById(user.getId());
        user.getBbAttributes().addBbAttributes(persistedUser.getBbAttributes());
      }
    }
    catch(Exception e)
    {
      // on error continue only if the modified date is known
      if(null == user.getModifiedDate())
      {
        throw new IllegalStateException("Unable to load modified date for user " + user.getUserName(), e);
      }
    }
    // Key holds user name and modification time, e.g. user "u1" modified at 42 ms gives
    // "BridelinConnectionImpl.UserBase:u1:42"; any change to the user makes a new key, so older
    // entries are no longer found.
    return "BridelinConnectionImpl.UserBase:" + user.getUserName() + ":" + user.getModifiedDate().getTimeInMillis();
  }

  /**
   * Caching needs a session, and the user must be the session's own user, so one session never
   * holds another user's Bridelin object.
   */
  private static boolean useCache(User user)
  {
    Context bbContext = ContextManagerFactory.getInstance().getContext();
    if ((bbContext == null) || (bbContext.getSession() == null))
    {
      return false;
    }
    // only use a cached Bridelin user for this bb user
    User contextUser = bbContext.getUser();
    return contextUser != null && contextUser.getId().equals(user.getId());
  }

  // _____________public cache API___________
  static UserBase getFromCache(User user) throws BridelinException
  {
    if (useCache(user))
    {
      UserBase bridelinUser = (UserBase) ContextManagerFactory.getInstance().getContext().getSession()
          .getGlobalObject(getKey(user));
      if (bridelinUser != null)
      {
        // only return the cached user if its home directory is still the expected one
        final String expectedHomeDir = BridelinUserDir.getUserHomeDirectory(user);
        final String cachedHomeDir = bridelinUser.getHomeDirectoryName();
        // A cached entry whose home directory differs from the expected one is not returned; the
        // caller gets null and must rebuild the user.
        if (expectedHomeDir.equals(cachedHomeDir))
        {
          return bridelinUser;
        }
      }
    }
    return null;
  }

  static void setCache(User user, UserBase bridelinUser)
  {
    if (useCache(user))
    {
      ContextManagerFactory.getInstance().getContext().getSession().setGlobalObject(getKey(user), bridelinUser);
    }

  }

  static void flush(User user)
  {
    if (useCache(user))
    {
      ContextManagerFactory.getInstance().getContext().getSession().removeGlobalObject(getKey(user));
    }
  }

  /**
   * Removes only the entry for the current context user; without a context or session nothing is
   * done.
   */
  static void flushAll()
  {
    Context bbContext = ContextManagerFactory.getInstance().getContext();
    if ((bbContext == null) || (bbContext.getSession() == null))
    {
      return;
    }
    User contextUser = bbContext.getUser();
    if (contextUser == null)
    {
      return;
    }
    ContextManagerFactory.getInstance().getContext().getSession().removeGlobalObject(getKey(contextUser));
  }
}
