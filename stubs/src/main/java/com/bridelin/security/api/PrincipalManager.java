// Stand-in for the storage server's principal manager: finds principals by id among those the component has built,
// and resolves others through the principal classes the component hands in.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.TicketUser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PrincipalManager
{
  public static final String UNAUTHENTICATED_PRINCIPAL_ID = "UNAUTHENTICATED@PUBLIC";
  public static final String ALL_PRINCIPALS_ID = "ALL_PRINCIPALS@PUBLIC";

  private static final Map<String, PrincipalBase> _known = new LinkedHashMap<String, PrincipalBase>();
  private static final Set<Class<?>> _principalClasses = new LinkedHashSet<Class<?>>();

  // user id "guest": the component keys anonymous callers and guest context users alike
  private static final UserBase UNAUTHENTICATED = new UserBase(UNAUTHENTICATED_PRINCIPAL_ID, "guest", null)
  {
    @Override
    public String getPrincipalURL(BridelinServletContext p_context)
    {
      return null;
    }
  };

  private static final BridelinCorePrincipalManager CORE = new BridelinCorePrincipalManager()
  {
    @Override
    public UserBase getUnauthenticatedPrincipal()
    {
      return UNAUTHENTICATED;
    }

    /** None: the stand-in issues no tickets. */
    @Override
    public Ticket findTicketByTicketKey(String ticketKey)
    {
      return null;
    }
  };

  public static BridelinCorePrincipalManager getBridelinCorePrincipalManagerImpl()
  {
    return CORE;
  }

  /** Records a principal the component built, and its class, so that later look-ups find it. */
  public static void remember(PrincipalBase principal)
  {
    if (principal == null || principal == UNAUTHENTICATED || principal instanceof TicketUser)
    {
      return;
    }
    try
    {
      String id = principal.getPrincipalID();
      if (id != null)
      {
        synchronized (_known)
        {
          _known.put(id, principal);
          _principalClasses.add(principal.getClass());
        }
      }
    }
    catch (BridelinException e)
    {
      // a principal without an id is not kept
    }
  }

  public static boolean doPrincipalsMatch(String principalId1, String principalId2)
  {
    return principalId1 != null && principalId1.equalsIgnoreCase(principalId2);
  }

  public static UserBase findUser(String principalId) throws BridelinException
  {
    PrincipalBase p = findPrincipalBase(principalId);
    return (p instanceof UserBase) ? (UserBase)p : null;
  }

  public static UserBase findUser(String principalId, String location) throws BridelinException
  {
    UserBase u = findUser(principalId);
    if (u == null || location == null || u.getLocation() == null || location.equals(u.getLocation()))
    {
      return u;
    }
    return null;
  }

  public static PrincipalBase findPrincipalBase(String principalId) throws BridelinException
  {
    if (principalId == null)
    {
      return null;
    }
    if (UNAUTHENTICATED_PRINCIPAL_ID.equals(principalId))
    {
      return UNAUTHENTICATED;
    }
    synchronized (_known)
    {
      PrincipalBase p = _known.get(principalId);
      if (p != null)
      {
        return p;
      }
    }
    PrincipalBase p = resolve(principalId);
    if (p != null)
    {
      remember(p);
    }
    return p;
  }

  /**
   * Asks the principal classes the component handed in: their principal manager (named by getPrincipalImplName) for a
   * group, and the user class's own static look-up for a user.
   */
  private static PrincipalBase resolve(String principalId)
  {
    Collection<Class<?>> classes;
    Set<String> managers = new LinkedHashSet<String>();
    synchronized (_known)
    {
      classes = new LinkedHashSet<Class<?>>(_principalClasses);
      for (PrincipalBase p : _known.values())
      {
        try
        {
          String impl = p.getPrincipalImplName();
          if (impl != null)
          {
            managers.add(impl);
          }
        }
        catch (BridelinException e)
        {
          // skipped
        }
      }
    }
    for (String manager : managers)
    {
      try
      {
        Class<?> c = Class.forName(manager);
        for (String name : new String[] { "findPrincipalBase", "groupBaseFromPrincipalId", "userBaseFromPrincipalId" })
        {
          Object o = callStatic(c, name, principalId);
          if (o instanceof PrincipalBase)
          {
            return (PrincipalBase)o;
          }
        }
      }
      catch (Exception | LinkageError e)
      {
        // not resolvable there
      }
    }
    for (Class<?> c : classes)
    {
      if (!UserBase.class.isAssignableFrom(c))
      {
        continue;
      }
      try
      {
        Object hostUser = callStatic(c, "getBbUserFromPrincipalId", principalId);
        if (hostUser == null)
        {
          continue;
        }
        for (Method m : c.getMethods())
        {
          if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
              && m.getParameterTypes()[0].isInstance(hostUser) && PrincipalBase.class.isAssignableFrom(m.getReturnType()))
          {
            Object o = m.invoke(null, hostUser);
            if (o instanceof PrincipalBase)
            {
              return (PrincipalBase)o;
            }
          }
        }
      }
      catch (Exception | LinkageError e)
      {
        // not resolvable there
      }
    }
    return null;
  }

  private static Object callStatic(Class<?> c, String name, String arg) throws Exception
  {
    Method m;
    try
    {
      m = c.getMethod(name, String.class);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
    if (!Modifier.isStatic(m.getModifiers()))
    {
      return null;
    }
    return m.invoke(null, arg);
  }

  /** Group memberships the server itself stores for a principal: none in the stand-in. */
  static String[] storedGroupMembership(String principalId)
  {
    return new String[0];
  }

  public static void cleanupUser(String principalId, boolean deleteHomeDirectory) throws BridelinException
  {
    synchronized (_known)
    {
      _known.remove(principalId);
    }
  }

  public static void recalculateGroupMembershipDigest(UserBase user) throws BridelinException
  {
    // group memberships are read from the user each time; nothing is cached to recalculate
  }
}
