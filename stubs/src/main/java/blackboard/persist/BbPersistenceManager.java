// Stand-in for the host platform's persistence manager: builds ids of the database's objects.
package blackboard.persist;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BbPersistenceManager
{
  /** Loads the object of an id of one data type. */
  @FunctionalInterface
  public interface ObjectLoader
  {
    Object loadById(Id id) throws PersistenceException;
  }

  private static final Map<DataType, ObjectLoader> LOADERS = new ConcurrentHashMap<>();

  private final DatabaseContainer _container;

  public BbPersistenceManager(DatabaseContainer container)
  {
    _container = container;
  }

  public BbPersistenceManager()
  {
    this(DatabaseContainer.getDefaultInstance());
  }

  public DatabaseContainer getContainer()
  {
    return _container;
  }

  public Id generateId(DataType dataType, String externalString) throws PersistenceException
  {
    return Id.generateId(dataType, externalString);
  }

  public Id generateId(DataType dataType, long pk1)
  {
    return Id.generateId(dataType, pk1);
  }

  /** Registers the loader of a data type's objects, for {@link Id#loadObject()}. */
  public static void registerLoader(DataType dataType, ObjectLoader loader)
  {
    LOADERS.put(dataType, loader);
  }

  /**
   * Loads the object of the id: by the loader registered for its data type, or else by the loader
   * that the host names after the data class: for blackboard.data.&lt;pkg&gt;.&lt;Name&gt;, the
   * class blackboard.persist.&lt;pkg&gt;.&lt;Name&gt;DbLoader, through its Default.getInstance()
   * and loadById(Id).
   */
  public static Object loadObject(Id id) throws PersistenceException
  {
    if (id == null || !id.isSet())
    {
      throw new KeyNotFoundException("Cannot load the object of an unset id");
    }
    ObjectLoader loader = LOADERS.get(id.getDataType());
    if (loader != null)
    {
      return loader.loadById(id);
    }
    Class<?> dataClass = id.getDataType().getDataClass();
    if (dataClass == null || !dataClass.getName().startsWith("blackboard.data."))
    {
      throw new PersistenceException("No loader for data type " + id.getDataType());
    }
    String loaderName = "blackboard.persist." + dataClass.getName().substring("blackboard.data.".length()) + "DbLoader";
    Object instance;
    try
    {
      Class<?> defaultClass = Class.forName(loaderName + "$Default", true, dataClass.getClassLoader());
      instance = defaultClass.getMethod("getInstance").invoke(null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new PersistenceException("No loader " + loaderName + " for data type " + id.getDataType(), e);
    }
    try
    {
      Method m = instance.getClass().getMethod("loadById", Id.class);
      m.setAccessible(true);
      return m.invoke(instance, id);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof PersistenceException)
      {
        throw (PersistenceException) t;
      }
      throw new PersistenceException("Loading " + id.toExternalString() + " failed", t);
    }
    catch (ReflectiveOperationException e)
    {
      throw new PersistenceException("Cannot call " + loaderName + ".loadById", e);
    }
  }
}
