package host;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.Application;
import blackboard.platform.ResultCode;
import blackboard.platform.StandInHost;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.system.event.SystemLifecycleEventManager;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;

import java.util.Arrays;

/**
 * The host's part, and no more: boots the host stand-in, lays out the store where the host's
 * installer would, and starts the content system.
 *
 * <pre>
 *   HostExample                        boot, print the store's top level, shut down
 *   HostExample &lt;Application class&gt; args  run that application as the host's launcher would
 * </pre>
 */
public final class HostExample
{
  private static ContentSystemServiceEx _service;

  private HostExample()
  {
  }

  /** Boots the host stand-in, lays out the store, starts the content system and opens for requests (once). */
  public static synchronized ContentSystemServiceEx start() throws Exception
  {
    if (_service == null)
    {
      StandInHost.boot();
      BridelinSetup.globalSetup(BridelinData.getVirtualServer());
      ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
      // The host's application server runs the storage server in server mode (listeners, pool beans).
      ContentSystemSettings.RuntimeMode.setCurrentMode(ContentSystemSettings.RuntimeMode.Server);
      service.serviceStartup();
      // Once every service is up, the host tells its system lifecycle listeners that it takes requests.
      SystemLifecycleEventManager.fireReadyForRequests();
      _service = service;
    }
    return _service;
  }

  /** Persists a user through the host, which tells the component's user listeners, and makes it the thread's user. */
  public static User login(String userName, User.SystemRole role) throws Exception
  {
    User user = new User();
    user.setUserName(userName);
    user.setSystemRole(role);
    UserDbPersister.Default.getInstance().persist(user);
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(null, null, user.getId(), null, null);
    return user;
  }

  /** Runs a host application as the host's launcher would; answers its result code. */
  public static ResultCode runApplication(String className, String[] args) throws Exception
  {
    StandInHost.boot();
    Application app = (Application) Class.forName(className).getDeclaredConstructor().newInstance();
    app.init(ConfigurationServiceFactory.getInstance(), args);
    return app.execute();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length > 0)
    {
      ResultCode result;
      try
      {
        result = runApplication(args[0], Arrays.copyOfRange(args, 1, args.length));
      }
      catch (Exception e)
      {
        System.err.println(e.getMessage());
        result = ResultCode.FAILURE;
      }
      System.exit(result == ResultCode.FAILURE ? 1 : 0);
    }
    ContentSystemServiceEx service = start();
    try
    {
      login("administrator", User.SystemRole.SYSTEM_ADMIN);
      DocumentManagerEx docs = service.getDocumentManagerEx();
      for (String folder : service.getNavigationManager().getTopLevelFolders())
      {
        String path = folder.startsWith("/") ? folder : "/" + folder;
        if (!docs.resourceExists(path))
        {
          continue;
        }
        System.out.println(path);
        for (Resource child : docs.getDocumentListing(path, DocumentManagerEx.SearchDepth.INCLUDE_CHILDREN))
        {
          System.out.println("  " + child.getLocation());
        }
      }
    }
    finally
    {
      service.serviceShutdown();
    }
  }
}
