/*
 * Stores per-user preferences as string values in the user registry, one entry per user and key
 * name. Getters load the entry and return the caller's default when none exists, and booleans are
 * parsed from the stored text. Setters go through updateRegistryKey, which updates the existing
 * entry or creates a new one. getUIMode reads a stored flag, but course context overrides it and a
 * site content-menu setting can seed it. Failures surface as NestedRuntimeException.
 */
package blackboard.cms.util;

import blackboard.base.NestedRuntimeException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryManager;
import blackboard.platform.context.ContextManagerFactory;

public class CSUserRegConfig
{
  private static final String USERPREF_PAGERESULTS = "bbcms_userpref_pageresults";
  
  private static final String USERPREF_SHOWTREE = "bbcms_userpref_showtree_";

  public static boolean getUserShowTree(Id userId, String treeName, boolean defaultValue)
  {
    // A null tree name falls back to "user", so the key becomes bbcms_userpref_showtree_user.
    // setUserShowTree applies the same rule, so both methods address one entry.
    if(treeName == null)
    {
      treeName = "user";
    }

    String key = USERPREF_SHOWTREE + treeName;

    return getBoolean(userId, key, defaultValue);
  }

  public static void setUserShowTree(Id userId, String treeName, boolean val)
  {
    if(treeName == null)
    {
      treeName = "user";
    }

    String key = USERPREF_SHOWTREE + treeName;

    setBoolean(userId, key, val);
  }

  public static String getUserPrefPageResults(Id userId, String defaultValue)
  {
    return getString(userId, USERPREF_PAGERESULTS, defaultValue);
  }

  public static void setUserPrefPageResults(Id userId, String stringvalue)
  {
    setString(userId, USERPREF_PAGERESULTS, stringvalue);
  }

  public static boolean getUIMode(Id userId)
  {

    String strReturnValue = null;

    strReturnValue = getString(userId, "useIconMode", null);
    // Inside a course context icon mode is always off, whatever is stored. The stored value is
    // read first but ignored here.
    if(ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      return false;
    }
    // With no stored value, the site content-menu view chooses one and saves it, so later calls
    // read the saved flag instead of the site setting.
    if(strReturnValue == null)
    {
      String strUIAdmin = CSConfig.getContentMenuView();
      if(strUIAdmin.equals("both-folder"))
      {
        strReturnValue = "false";
        setBoolean(userId, "useIconMode", false);
      }
      if(strUIAdmin.equals("both-shortcut"))
      {
        strReturnValue = "true";
        setBoolean(userId, "useIconMode", true);
      }
    }
    // If the view is neither both-folder nor both-shortcut, the value stays null and nothing is
    // saved, so new Boolean(null) gives false.
    return (new Boolean(strReturnValue)).booleanValue();
  }

  public static boolean getBoolean(Id userId, String keyname,
                                   boolean defaultboolvalue)
  {
    try
    {
      UserRegistryEntry ure = UserRegistryEntryManager.loadByUserIdAndKey(
          userId, keyname);
      if(ure == null)
      {
        return defaultboolvalue;
      }
      // Only text equal to "true", ignoring case, yields true. Any other stored value gives false
      // rather than the default.
      return Boolean.valueOf(ure.getValue()).booleanValue(); 
    } catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  public static void setBoolean(Id userId, String keyname, boolean boolvalue)
  {
    try
    {
      CSUserRegConfig.updateRegistryKey(userId, keyname,
          (new Boolean(boolvalue)).toString());
    } catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  public static String getString(Id userId, String keyname, String defaultvalue)
  {
    try
    {
      UserRegistryEntry ure = UserRegistryEntryManager.loadByUserIdAndKey(
          userId, keyname);
      if(ure == null)
      {
        return defaultvalue;
      }

      return ure.getValue();
    } catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  public static void setString(Id userId, String keyname, String strvalue)
  {
    try
    {
      CSUserRegConfig.updateRegistryKey(userId, keyname, strvalue);
    } catch(Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  private static void updateRegistryKey(Id userId, String keyname,
                                        String targetvalue)
  {

    UserRegistryEntry ure = null;

    try
    {
      ure = UserRegistryEntryManager.loadByUserIdAndKey(userId,
          keyname);

      if(ure == null)
      {
        // Throwing here sends a missing entry to the KeyNotFoundException handler below, which
        // creates it. A KeyNotFoundException from the load itself takes the same path.
        throw new KeyNotFoundException("User Reg Entry Not Found: userId="
            + userId + ", keyname=" + keyname);
      }

      ure.setValue(targetvalue);
      try
      {
        UserRegistryEntryManager.save(ure);
      } catch(Exception err)
      {
        throw new NestedRuntimeException(err);
      }
    } catch(KeyNotFoundException e)
    {
      // key not found, so create it
      try
      {
        // A null value with no existing entry writes nothing, so later reads return the caller's
        // default.
        if(targetvalue != null)
        {
          ure = new UserRegistryEntry(keyname, targetvalue);
          ure.setUserId(userId);
          UserRegistryEntryManager.save(ure);
        }
      } catch(Exception err)
      {
        throw new NestedRuntimeException(err);
      }
    } catch(PersistenceException e)
    {
      throw new NestedRuntimeException(e);
    }

  }

}
