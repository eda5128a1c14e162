// Stand-in for the host platform's row reader: a result set view that finds "alias.column" labels among the columns of one table.
package blackboard.persist.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a column by label as the mappings name it ("col" or "alias.col"): the label is looked up
 * first among the columns that the driver reports as coming from the given table, then among all
 * columns. So rows of joins whose tables share column names (pk1...) still unmarshall per table.
 */
final class TableColumnResultSet
{
  private TableColumnResultSet()
  {
  }

  static ResultSet wrap(ResultSet rst, String tableName) throws SQLException
  {
    ResultSetMetaData md = rst.getMetaData();
    int n = md.getColumnCount();
    Map<String, Integer> own = new HashMap<>();
    Map<String, Integer> all = new HashMap<>();
    for (int i = n; i >= 1; i--)
    {
      String label = md.getColumnLabel(i).toLowerCase();
      all.put(label, i);
      String table = md.getTableName(i);
      if (tableName != null && table != null && table.equalsIgnoreCase(tableName))
      {
        own.put(label, i);
        own.put(md.getColumnName(i).toLowerCase(), i);
      }
    }
    return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
        (proxy, method, args) -> {
          Class<?>[] types = method.getParameterTypes();
          if (args != null && args.length > 0 && types[0] == String.class)
          {
            Integer idx = resolve((String) args[0], own, all);
            if (idx != null)
            {
              if ("findColumn".equals(method.getName()))
              {
                return idx;
              }
              Class<?>[] intTypes = types.clone();
              intTypes[0] = int.class;
              Method m = ResultSet.class.getMethod(method.getName(), intTypes);
              Object[] a = args.clone();
              a[0] = idx;
              return invoke(m, rst, a);
            }
          }
          if ("unwrap".equals(method.getName()) && args != null && args[0] == ResultSet.class)
          {
            return rst;
          }
          return invoke(method, rst, args);
        });
  }

  private static Integer resolve(String label, Map<String, Integer> own, Map<String, Integer> all)
  {
    String l = label.toLowerCase();
    int dot = l.lastIndexOf('.');
    String bare = dot >= 0 ? l.substring(dot + 1) : l;
    Integer i = own.get(bare);
    if (i == null)
    {
      i = all.get(l);
    }
    if (i == null)
    {
      i = all.get(bare);
    }
    return i;
  }

  private static Object invoke(Method m, Object target, Object[] args) throws Throwable
  {
    try
    {
      return m.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
