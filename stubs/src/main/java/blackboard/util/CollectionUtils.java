// Stand-in for the host platform's collection utilities: null-safe emptiness checks, adds and splitting into groups.
package blackboard.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils
{
  public static boolean isEmpty(Collection<?> c)
  {
    return c == null || c.isEmpty();
  }

  public static boolean notEmpty(Collection<?> c)
  {
    return !isEmpty(c);
  }

  /** Adds the item when it is not null; returns whether the collection changed. */
  public static <T> boolean add(Collection<T> c, T item)
  {
    return c != null && item != null && c.add(item);
  }

  /** Adds all the items when there are any; returns whether the collection changed. */
  public static <T> boolean add(Collection<T> c, Collection<? extends T> items)
  {
    return c != null && items != null && c.addAll(items);
  }

  /** Splits the list into consecutive groups of at most groupSize items. */
  public static <T> List<List<T>> splitListIntoGroups(List<T> list, int groupSize)
  {
    List<List<T>> groups = new ArrayList<List<T>>();
    if (list == null || list.isEmpty())
    {
      return groups;
    }
    int size = Math.max(groupSize, 1);
    for (int i = 0; i < list.size(); i += size)
    {
      groups.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
    }
    return groups;
  }
}
