// Stand-in for the host platform's property access: reads and writes an object's property by getter/setter or field.
package blackboard.persist.impl.mapping;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reaches property "Name" (or "name") of an object through getName()/isName() and setName(..), or,
 * where there is no such method, the field "_name" or "name" of the class or its superclasses.
 */
public class BeanAccessor
{
  private final Field _field;
  private final String _property;

  /** Reaches the property by its getter and setter, or by its field. */
  public BeanAccessor(String property)
  {
    _property = property;
    _field = null;
  }

  /** Reaches the property through this field. */
  public BeanAccessor(Field field)
  {
    _field = field;
    _field.setAccessible(true);
    _property = field.getName();
  }

  public String getProperty()
  {
    return _property;
  }

  public Object get(Object target)
  {
    try
    {
      if (_field != null)
      {
        return _field.get(target);
      }
      String cap = capitalize(_property);
      Method m = findMethod(target.getClass(), "get" + cap, 0, null);
      if (m == null)
      {
        m = findMethod(target.getClass(), "is" + cap, 0, null);
      }
      if (m != null)
      {
        m.setAccessible(true);
        return m.invoke(target);
      }
      Field f = findField(target.getClass());
      if (f != null)
      {
        return f.get(target);
      }
      throw new IllegalArgumentException("No property " + _property + " on " + target.getClass().getName());
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Cannot read " + _property + " of " + target.getClass().getName(), e);
    }
  }

  public void set(Object target, Object value)
  {
    try
    {
      if (_field != null)
      {
        if (value != null || !_field.getType().isPrimitive())
        {
          _field.set(target, value);
        }
        return;
      }
      Method m = findMethod(target.getClass(), "set" + capitalize(_property), 1, value);
      if (m != null)
      {
        if (value == null && m.getParameterTypes()[0].isPrimitive())
        {
          return;
        }
        m.setAccessible(true);
        m.invoke(target, value);
        return;
      }
      Field f = findField(target.getClass());
      if (f != null)
      {
        if (value != null || !f.getType().isPrimitive())
        {
          f.set(target, value);
        }
        return;
      }
      throw new IllegalArgumentException("No property " + _property + " on " + target.getClass().getName());
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Cannot set " + _property + " of " + target.getClass().getName(), e);
    }
  }

  /** The declared type of the property on that class, or null where it has none. */
  public Class<?> getType(Class<?> c)
  {
    if (_field != null)
    {
      return _field.getType();
    }
    Method m = findMethod(c, "get" + capitalize(_property), 0, null);
    if (m == null)
    {
      m = findMethod(c, "is" + capitalize(_property), 0, null);
    }
    if (m != null)
    {
      return m.getReturnType();
    }
    Field f = findField(c);
    return f == null ? null : f.getType();
  }

  private static String capitalize(String s)
  {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  private static String uncapitalize(String s)
  {
    return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  private static Method findMethod(Class<?> c, String name, int params, Object arg)
  {
    for (Class<?> k = c; k != null; k = k.getSuperclass())
    {
      for (Method m : k.getDeclaredMethods())
      {
        if (!m.getName().equals(name) || m.getParameterCount() != params || Modifier.isStatic(m.getModifiers()))
        {
          continue;
        }
        if (params == 0)
        {
          return m;
        }
        Class<?> p = wrap(m.getParameterTypes()[0]);
        if (arg == null || p.isInstance(arg))
        {
          return m;
        }
      }
    }
    for (Method m : c.getMethods())
    {
      if (m.getName().equals(name) && m.getParameterCount() == params && (params == 0 || arg == null
          || wrap(m.getParameterTypes()[0]).isInstance(arg)))
      {
        return m;
      }
    }
    return null;
  }

  private Field findField(Class<?> c)
  {
    String[] names = { "_" + uncapitalize(_property), uncapitalize(_property), "_" + _property, _property };
    for (Class<?> k = c; k != null; k = k.getSuperclass())
    {
      for (String n : names)
      {
        try
        {
          Field f = k.getDeclaredField(n);
          if (!Modifier.isStatic(f.getModifiers()))
          {
            f.setAccessible(true);
            return f;
          }
        }
        catch (NoSuchFieldException e)
        {
          // try the next name
        }
      }
    }
    return null;
  }

  static Class<?> wrap(Class<?> c)
  {
    if (!c.isPrimitive())
    {
      return c;
    }
    if (c == int.class) return Integer.class;
    if (c == long.class) return Long.class;
    if (c == boolean.class) return Boolean.class;
    if (c == double.class) return Double.class;
    if (c == float.class) return Float.class;
    if (c == short.class) return Short.class;
    if (c == byte.class) return Byte.class;
    if (c == char.class) return Character.class;
    return c;
  }
}
