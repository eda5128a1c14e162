// Stand-in for the host platform's reflection utilities: reach a declared field, private or not.
package blackboard.util;

import java.lang.reflect.Field;

public class ReflectionUtil
{
  public static Field getPrivateField(Class<?> type, String name) throws NoSuchFieldException
  {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
