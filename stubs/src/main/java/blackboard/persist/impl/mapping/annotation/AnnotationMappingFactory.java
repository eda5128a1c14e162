// Stand-in for the host platform's annotation mapping: builds (once per class) the object map of a class from its @Table and @Column annotations.
package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.BeanAccessor;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.EnumMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ObjectMapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table comes from {@link Table} on the class or a superclass. The primary key is the column
 * {@link Table#primaryKey()} ("pk1"), property "id" through getId()/setId(Id), unless a field's
 * {@link Column} has def "id". Every field with {@link Column}, in the class and its superclasses
 * (superclass fields first), becomes one mapping chosen by the field's type: Id (of the
 * {@link RefersTo} class's data type), String, Calendar or Date, boolean, int, long, enum (stored by
 * name), anything else as a JDBC object.
 */
public final class AnnotationMappingFactory
{
  private static final Map<Class<?>, DbObjectMap> MAPS = new ConcurrentHashMap<>();

  private AnnotationMappingFactory()
  {
  }

  public static DbObjectMap getMap(Class<?> c)
  {
    return MAPS.computeIfAbsent(c, AnnotationMappingFactory::build);
  }

  private static DbObjectMap build(Class<?> c)
  {
    Table table = c.getAnnotation(Table.class);
    if (table == null)
    {
      throw new IllegalArgumentException(c.getName() + " has no @Table annotation");
    }
    DbBbObjectMap map = new DbBbObjectMap(c, table.value());
    DataType dataType = map.getDataType();

    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
    {
      chain.add(k);
    }
    Collections.reverse(chain);

    List<Mapping> fields = new ArrayList<>();
    boolean hasKey = false;
    for (Class<?> k : chain)
    {
      for (Field f : k.getDeclaredFields())
      {
        Column col = f.getAnnotation(Column.class);
        if (col == null || Modifier.isStatic(f.getModifiers()))
        {
          continue;
        }
        String name = col.def().isEmpty() ? propertyName(f.getName()) : col.def();
        boolean key = "id".equalsIgnoreCase(name);
        hasKey |= key;
        Mapping m = mapping(f, name, col, key, dataType);
        m.setAccessor(new BeanAccessor(f));
        fields.add(m);
      }
    }
    if (!hasKey)
    {
      map.addMapping(new IdMapping("id", dataType, table.primaryKey(), Mapping.Use.NONE, Mapping.Use.NONE, true));
    }
    for (Mapping m : fields)
    {
      map.addMapping(m);
    }
    return map;
  }

  private static String propertyName(String field)
  {
    String s = field.startsWith("_") ? field.substring(1) : field;
    return s.isEmpty() ? field : s;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Mapping mapping(Field f, String name, Column col, boolean key, DataType ownType)
  {
    Class<?> t = f.getType();
    Mapping.Use in = key ? Mapping.Use.NONE : (col.insert() ? Mapping.Use.INPUT : Mapping.Use.NONE);
    Mapping.Use up = key ? Mapping.Use.NONE : (col.update() ? Mapping.Use.INPUT : Mapping.Use.NONE);
    String column = col.value();
    if (Id.class.isAssignableFrom(t))
    {
      RefersTo ref = f.getAnnotation(RefersTo.class);
      DataType dt = key ? ownType : (ref != null ? DbBbObjectMap.dataTypeOf(ref.value()) : DataType.NULL_DATA_TYPE);
      return new IdMapping(name, dt, column, in, up, key);
    }
    if (t == String.class)
    {
      return new StringMapping(name, column, in, up, key);
    }
    if (Calendar.class.isAssignableFrom(t))
    {
      return new CalendarMapping(name, column, in, up, key);
    }
    if (t == boolean.class || t == Boolean.class)
    {
      return new BooleanMapping(name, column, in, up, key);
    }
    if (t == int.class || t == Integer.class)
    {
      return new IntegerMapping(name, column, in, up, key);
    }
    if (t == long.class || t == Long.class)
    {
      return new LongMapping(name, column, in, up, key);
    }
    if (t.isEnum())
    {
      return new EnumMapping(name, (Class<? extends Enum>) t, column, in, up, key);
    }
    return new ObjectMapping(name, t, column, in, up, key);
  }
}
