// Stand-in for the host platform's user registry helper: reads and writes a user's named values through the user registry entry manager.
package blackboard.data.registry;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.UserRegistryEntryManager;

public class UserRegistryUtil
{
  /** The value stored for the user under the key, or the default where none is stored. */
  public static String getString(Id userId, String key, String defaultValue)
  {
    try
    {
      UserRegistryEntry entry = UserRegistryEntryManager.loadByUserIdAndKey(userId, key);
      return (entry == null || entry.getValue() == null) ? defaultValue : entry.getValue();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /** Stores the value for the user; a null value removes the entry. */
  public static void setString(Id userId, String key, String value)
  {
    try
    {
      if (value == null)
      {
        UserRegistryEntryManager.deleteByUserIdAndKey(userId, key);
        return;
      }
      UserRegistryEntry entry = UserRegistryEntryManager.loadByUserIdAndKey(userId, key);
      if (entry == null)
      {
        entry = new UserRegistryEntry(key, value);
        entry.setUserId(userId);
      }
      else
      {
        entry.setValue(value);
      }
      UserRegistryEntryManager.save(entry);
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
