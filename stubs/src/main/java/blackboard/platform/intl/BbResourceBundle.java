// Stand-in for the host platform's resource bundle: messages from a .properties bundle on the classpath; a key that no bundle has answers itself.
package blackboard.platform.intl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class BbResourceBundle
{
  /** Classpath folders searched for "<name>[_<locale>].properties", in order. */
  static final String[] FOLDERS = { "bundles/", "" };

  private final String _name;
  private final BbLocale _locale;
  private final Properties _messages = new Properties();

  BbResourceBundle(String name, BbLocale locale)
  {
    _name = name;
    _locale = locale;
    // Most general first, so the more specific bundles override.
    for (String suffix : suffixes(locale.getLocaleObject()))
    {
      for (int i = FOLDERS.length - 1; i >= 0; i--)
      {
        load(FOLDERS[i] + name + suffix + ".properties");
      }
    }
  }

  private static List<String> suffixes(Locale locale)
  {
    List<String> result = new ArrayList<String>();
    result.add("");
    if (!locale.getLanguage().isEmpty())
    {
      result.add("_" + locale.getLanguage());
      if (!locale.getCountry().isEmpty())
      {
        result.add("_" + locale.getLanguage() + "_" + locale.getCountry());
      }
    }
    return result;
  }

  private void load(String resource)
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null)
    {
      cl = BbResourceBundle.class.getClassLoader();
    }
    try (InputStream in = cl.getResourceAsStream(resource))
    {
      if (in != null)
      {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
          _messages.load(reader);
        }
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read bundle " + resource, e);
    }
  }

  public String getName()
  {
    return _name;
  }

  public BbLocale getLocale()
  {
    return _locale;
  }

  /** The message; the key itself when no bundle has it. */
  public String getString(String key)
  {
    String value = _messages.getProperty(key);
    return value == null ? key : value;
  }

  /** The message with {0}, {1}... filled in; the key itself when no bundle has it. */
  public String getString(String key, Object... args)
  {
    String value = _messages.getProperty(key);
    if (value == null)
    {
      return key;
    }
    if (args == null || args.length == 0)
    {
      return value;
    }
    return new MessageFormat(value, _locale.getLocaleObject()).format(args);
  }
}
