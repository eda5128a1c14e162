// Stand-in for the storage server's plug-in registry: reads the storage.* keys of classpath resource
// registrations.properties and builds the named classes where the server would.
package com.bridelin.common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class PlugIns
{
  public static final String SESSION_MANAGER = "storage.sessionManager";
  public static final String VIRUS_SCANNER = "storage.virusScanner";
  public static final String CONTENT_PARSER_FACTORY = "storage.contentParserFactory";
  public static final String CREDENTIALS_PROVIDER = "storage.credentialsProvider";

  private static Properties _props;

  private PlugIns()
  {
  }

  private static synchronized Properties props()
  {
    if (_props == null)
    {
      Properties p = new Properties();
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null)
      {
        cl = PlugIns.class.getClassLoader();
      }
      try (InputStream in = cl.getResourceAsStream("registrations.properties"))
      {
        if (in != null)
        {
          p.load(in);
        }
      }
      catch (Exception e)
      {
        System.err.println("storage stand-in: cannot read registrations.properties: " + e);
      }
      _props = p;
    }
    return _props;
  }

  public static List<String> classNames(String key)
  {
    List<String> names = new ArrayList<String>();
    String value = props().getProperty(key);
    if (value != null)
    {
      for (String s : value.split(","))
      {
        if (!s.trim().isEmpty())
        {
          names.add(s.trim());
        }
      }
    }
    return names;
  }

  public static <T> List<T> instances(String key, Class<T> type)
  {
    List<T> result = new ArrayList<T>();
    for (String name : classNames(key))
    {
      try
      {
        Object o = Class.forName(name).getDeclaredConstructor().newInstance();
        if (type.isInstance(o))
        {
          result.add(type.cast(o));
        }
      }
      catch (Exception | LinkageError e)
      {
        System.err.println("storage stand-in: cannot create plug-in " + name + ": " + e);
      }
    }
    return result;
  }

  public static <T> T instance(String key, Class<T> type)
  {
    List<T> all = instances(key, type);
    return all.isEmpty() ? null : all.get(0);
  }
}
