// Stand-in for the host platform's start-up: makes the home folder and configuration, the database and the registrations ready.
package blackboard.platform;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.install.CloneResetHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class StandInHost
{
  public static final String REGISTRATION_FILE = "registrations.properties";
  public static final String STORAGE_KEY_PREFIX = "storage.";
  public static final String CLONE_RESET_HANDLER_KEY = "cloneResetHandler";

  private static volatile boolean _booted = false;
  private static Properties _registrations;

  private StandInHost()
  {
  }

  /**
   * Idempotent: creates the home folder and its configuration, runs the database schema and reads
   * the registration file.
   */
  public static synchronized void boot()
  {
    if (_booted)
    {
      return;
    }
    ConfigurationServiceFactory.getInstance();
    installTools();
    blackboard.db.StandInDatabase.init();
    checkRegisteredClasses();
    BbServiceManager.setState(BbServiceManager.State.STARTED);
    _booted = true;
  }

  /** Lays out the installer's tool scripts: the office-document parser runs its Application in a child JVM. */
  private static void installTools()
  {
    java.io.File script = ConfigurationServiceFactory.getInstance().resolveFile("tools/admin/MicrosoftDocumentParser.sh", true);
    String javaBin = new java.io.File(System.getProperty("java.home"), "bin/java").getPath();
    try
    {
      java.nio.file.Files.write(script.toPath(), ("#!/bin/sh\nexec '" + javaBin + "' -cp '" + System.getProperty("java.class.path") + "' -Dbb.home='"
          + ConfigurationServiceFactory.getInstance().getHomeDir() + "' host.HostExample blackboard.cms.fulltext.MicrosoftContentParserApplication \"$@\"\n").getBytes("UTF-8"));
      script.setExecutable(true);
    }
    catch (IOException e)
    {
      System.err.println("host stand-in: cannot write " + script + ": " + e);
    }
  }

  /** The registration file's entries (empty when there is none on the classpath). */
  public static synchronized Properties getRegistrations()
  {
    if (_registrations == null)
    {
      Properties props = new Properties();
      try (InputStream in = classLoader().getResourceAsStream(REGISTRATION_FILE))
      {
        if (in != null)
        {
          props.load(in);
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Cannot read " + REGISTRATION_FILE, e);
      }
      _registrations = props;
    }
    return _registrations;
  }

  /** Fails when a host registration (a non-"storage." key) names a class that is not on the classpath. */
  private static void checkRegisteredClasses()
  {
    for (String key : getRegistrations().stringPropertyNames())
    {
      if (key.startsWith(STORAGE_KEY_PREFIX))
      {
        continue;
      }
      for (String name : getRegisteredClassNames(key))
      {
        try
        {
          Class.forName(name, false, classLoader());
        }
        catch (ClassNotFoundException e)
        {
          throw new IllegalStateException("Registration " + key + " names a missing class " + name, e);
        }
      }
    }
  }

  /** Runs the registered clone-reset handlers ("cloneResetHandler"), as the host does after a site clone. */
  public static void runCloneResetHandlers()
  {
    List<CloneResetHandler> handlers = instantiateRegistered(CLONE_RESET_HANDLER_KEY);
    for (CloneResetHandler handler : handlers)
    {
      handler.onReset();
    }
  }

  /** Tells the registered assessment object lifecycle listeners ("lifecycleListener.asiObject") of an event, as the host does. */
  public static void fireAsiObjectLifecycleEvent(blackboard.data.qti.asi.event.AsiObjectLifecycleEvent event) throws Exception
  {
    for (blackboard.data.qti.asi.event.AsiObjectLifecycleEventListener l
        : StandInHost.<blackboard.data.qti.asi.event.AsiObjectLifecycleEventListener>instantiateRegistered("lifecycleListener.asiObject"))
    {
      l.processEvent(event);
    }
  }

  private static ClassLoader classLoader()
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl == null ? StandInHost.class.getClassLoader() : cl;
  }

  /** Class names of a comma-separated registration entry; an empty list when the key is absent. */
  public static List<String> getRegisteredClassNames(String key)
  {
    String value = getRegistrations().getProperty(key);
    if (value == null || value.trim().isEmpty())
    {
      return Collections.emptyList();
    }
    List<String> names = new ArrayList<String>();
    for (String name : value.split(","))
    {
      if (!name.trim().isEmpty())
      {
        names.add(name.trim());
      }
    }
    return names;
  }

  /** Entries whose key starts with the prefix, keyed by the rest of the key. */
  public static Map<String, String> getRegistrationsByPrefix(String prefix)
  {
    Map<String, String> result = new TreeMap<String, String>();
    for (String key : getRegistrations().stringPropertyNames())
    {
      if (key.startsWith(prefix))
      {
        result.put(key.substring(prefix.length()), getRegistrations().getProperty(key).trim());
      }
    }
    return result;
  }

  /** New instances of the classes a registration entry names. */
  public static <T> List<T> instantiateRegistered(String key)
  {
    List<T> result = new ArrayList<T>();
    for (String name : getRegisteredClassNames(key))
    {
      result.add(StandInHost.<T>newInstance(name));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> T newInstance(String className)
  {
    try
    {
      return (T) Class.forName(className, true, classLoader()).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot create registered class " + className, e);
    }
  }
}
