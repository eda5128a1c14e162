// Stand-in for the host platform's user registry entry manager: keeps user registry entries in memory by Id and by user and key.
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UserRegistryEntryManager
{
  public static final DataType DATA_TYPE = new DataType(UserRegistryEntry.class);

  private static final AtomicLong NEXT_PK = new AtomicLong(1);
  private static final Map<Id, UserRegistryEntry> BY_ID = new ConcurrentHashMap<>();
  private static final Map<String, UserRegistryEntry> BY_USER_AND_KEY = new ConcurrentHashMap<>();

  private static String naturalKey(Id userId, String key)
  {
    return (userId == null ? "" : userId.toExternalString()) + "|" + key;
  }

  /** The user's entry under the key, or null where the user has none. */
  public static UserRegistryEntry loadByUserIdAndKey(Id userId, String key) throws PersistenceException
  {
    return BY_USER_AND_KEY.get(naturalKey(userId, key));
  }

  /** Inserts the entry (giving it an Id) or updates the stored one. */
  public static synchronized void save(UserRegistryEntry entry) throws ValidationException, PersistenceException
  {
    if (entry.getUserId() == null || entry.getKey() == null)
    {
      throw new ValidationException("A user registry entry needs a user id and a key");
    }
    if (!Id.isValid(entry.getId()))
    {
      UserRegistryEntry existing = BY_USER_AND_KEY.get(naturalKey(entry.getUserId(), entry.getKey()));
      entry.setId(existing != null ? existing.getId() : Id.generateId(DATA_TYPE, NEXT_PK.getAndIncrement()));
    }
    BY_ID.put(entry.getId(), entry);
    BY_USER_AND_KEY.put(naturalKey(entry.getUserId(), entry.getKey()), entry);
  }

  /** Removes the user's entry under the key, where there is one. */
  public static synchronized void deleteByUserIdAndKey(Id userId, String key) throws PersistenceException
  {
    UserRegistryEntry entry = BY_USER_AND_KEY.remove(naturalKey(userId, key));
    if (entry != null && entry.getId() != null)
    {
      BY_ID.remove(entry.getId());
    }
  }
}
