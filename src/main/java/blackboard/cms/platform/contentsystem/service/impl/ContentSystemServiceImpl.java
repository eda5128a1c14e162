package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.cms.apis.FileImport;
import blackboard.cms.platform.contentsystem.data.SecurityHandler;
import blackboard.cms.platform.contentsystem.data.SecurityManagerOverrideHandler;
import blackboard.cms.platform.contentsystem.manager.impl.ArtifactDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.AvatarDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.BookmarkManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.BrandingDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.DocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.MetadataManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.NavigationManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.PlugInDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.PrivateDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.QueueTaskDocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.ResourceLinkManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.SearchManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.SecurityManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.SessionDocumentManagerImpl;
import blackboard.cms.util.CSConfig;
import blackboard.cms.bridelin.BridelinConnection;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinLifecycleManager;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.ValidationException;
import blackboard.db.LearnSchemaAnalyzeTask;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.QueueTaskDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.PrivilegedActionInvocationHandler;
import blackboard.platform.security.SecurityUtil;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.storageServer.admin.api.DocumentStore;

import java.lang.reflect.Proxy;

/**
 * Class implements ContentSystemServiceEx and provides content interface to Blackboard product.
 */
public class ContentSystemServiceImpl implements ContentSystemServiceEx
{
  /** Entitlement required for the File Manager feature. */
  private static final String FILEMANAGER_LICENSE = "course.coursefiles.EXECUTE";
  
  /** Used to access metadata associated with content objects. */
  private MetadataManager _metaMgr;
  
  /** Used to access content objects. */
  private DocumentManagerEx _docMgr;
  
  /** Allow access to artifact content objects. */
  private ArtifactDocumentManager _artDocMgr;
  
  /** Used to access security components. */
  private SecurityManagerEx _secMgr;
  
  /** Used to access search components. */
  private SearchManager _searchMgr;

  /** Allow access to bookmark entries. */
  private BookmarkManager _bkMgr;

  private NavigationManager _navMgr;
  
  private PrivateDocumentManager _pDocMgr;
  
  private SessionDocumentManager _sDocMgr;
  
  private PlugInDocumentManager _plugDocMgr;
  
  private BrandingDocumentManager _sBrandDocMgr;
  
  private QueueTaskDocumentManager _queueTaskDocMgr;
  
  private ResourceLinkManager _rlMgr;
  
  /** Used to access avatar content objects. */
  private AvatarDocumentManager _aDocMgr;

  /**
   * Every manager is created here; the getters return null until this has run, and return the same
   * instances on every later call.
   */
  public void serviceInit(ConfigurationService config)
  {
    _metaMgr = new MetadataManagerImpl();
    // Only this manager runs its calls through the privileged-action proxy; getDocumentManager and
    // getDocumentManagerEx both return this one proxy, so it must implement DocumentManagerEx.
    _docMgr = (DocumentManagerEx)PrivilegedActionInvocationHandler.createProxy(new DocumentManagerImpl(), DocumentManagerEx.class);
    _artDocMgr = new ArtifactDocumentManagerImpl();
    _secMgr = new SecurityManagerImpl();
    _searchMgr = new SearchManagerImpl();
    _bkMgr = new BookmarkManagerImpl();
    _navMgr = new NavigationManagerImpl();
    _sDocMgr = new SessionDocumentManagerImpl();
    // The field holds a JDK dynamic proxy for the interface, never the Impl class, so casting it
    // to PrivateDocumentManagerImpl fails; every call passes through
    // SecurityManagerOverrideHandler.
    _pDocMgr = (PrivateDocumentManager)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{PrivateDocumentManager.class}, 
        new SecurityManagerOverrideHandler(new PrivateDocumentManagerImpl()));
    // Same pattern, but calls go through SecurityHandler.
    _plugDocMgr = (PlugInDocumentManager) Proxy.newProxyInstance(getClass().getClassLoader(), 
        new Class[]{PlugInDocumentManager.class},
        new SecurityHandler(new PlugInDocumentManagerImpl()));
    _sBrandDocMgr = new BrandingDocumentManagerImpl();
    _queueTaskDocMgr = new QueueTaskDocumentManagerImpl();
    _rlMgr = new ResourceLinkManagerImpl();
    _aDocMgr = new AvatarDocumentManagerImpl();
  }

  public void serviceStartup()
  {
    // Bridelin is started in the mode of the current runtime setting.
    BridelinLifecycleManager.startup(ContentSystemSettings.RuntimeMode.getCurrentMode().getMode());
  }

  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  public void serviceShutdown()
  {
    BridelinLifecycleManager.shutdown();
  }

  /**
   * {@inheritDoc}
   */
  public MetadataManager getMetadataManager()
  {
    return _metaMgr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public NavigationManager getNavigationManager()
  {
    return _navMgr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentManager getDocumentManager()
  {
    return _docMgr;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    return _pDocMgr;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentManagerEx getDocumentManagerEx()
  {
    return _docMgr;
  }
  
  /**
   * {@inheritDoc}
   */
  public BookmarkManager getBookmarkManager()
  {
    return _bkMgr;
  }


  /**
   * {@inheritDoc}
   */
  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    return _artDocMgr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager()
  {
    return _secMgr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public SecurityManagerEx getSecurityManagerEx()
  {
    return _secMgr;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceLinkManager getResourceLinkManager()
  {
    return _rlMgr;
  }


  /**
   * {@inheritDoc}
   */
  public SearchManager getSearchManager()
  {
    return _searchMgr;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isContentSystemEnabled()
  {
    return CSConfig.isContentSystemEnabled();
  }
  
  public boolean isContentCollectionViewEnabled()
  {
    return CSConfig.getContentCollectionViewEnabled();
  }

  /**
   * {@inheritDoc}
   */
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException
  {
    CSConfig.setContentSystemEnabled(isEnabled);
  }
  
  /**
   * Will determine if the active user is allowed to access the "File Manager" feature.  
   * 
   * This feature allows a mass file upload through the course file system.
   * 
   * @return TRUE if authorized to use "Files Manager" in the active context; all others FALSE.
   */
  @Override
  public boolean isFileManagerAvailableToUser()
  {
    //If we have the entitlement then use it.
    if (SecurityUtil.userHasEntitlement(FILEMANAGER_LICENSE))
      return true;
    
    //Within a course, check whether its home directory is a trusted course files context.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Outside a course there is no home directory to check, so the entitlement above is the only
    // way in.
    boolean hasCourseContext = ctx.hasCourseContext();
    if(hasCourseContext) {
      // Access is granted only if the course's default home directory is a trusted course files
      // context.
      String courseHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getDefaultHomeDirectory(ctx.getCourse());
      return  _secMgr.isTrustedCourseFilesContext(courseHomeDir);
    } 
    
    //If digging this far then not personally authorized.
    return false;
  }


  /**
   * Will identify if the path is a Bridelin path.
   * 
   * @param path Asset path to check.
   * @return TRUE if the path is a Bridelin path.  FALSE otherwise.  
   */
  public boolean isContentSystemPath(String path)
  {
    // Plain prefix match against each BridelinData top-level name; a null path throws
    // NullPointerException.
    for(BridelinData t : BridelinData.values()) {
      if (path.startsWith(t.getTLDName()))
        return true;

    }
    
    return false;
  }


  /**
   * Artifacts on: the CS license alone is enough, otherwise the user must be in a course with File
   * Manager access. Artifacts off: only in a course with File Manager access and no CS license.
   * isFileManagerAvailableToUser runs only inside a course because of short-circuiting.
   */
  @Override
  public boolean canSaveArtifactFiles()
  {
    boolean isInCourseContext = ContextManagerFactory.getInstance().getContext().hasCourseContext();
    boolean hasCSLicense = LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable();
    boolean artifactEnabled = ContentSystemSettings.Feature.Artifacts.isAvailable();

    // If artifacts are enabled use normal rules, otherwise fallback to File Manager rules
    return (artifactEnabled && ((hasCSLicense) || (isInCourseContext && isFileManagerAvailableToUser()))) || 
           (!artifactEnabled && isInCourseContext && isFileManagerAvailableToUser() && !hasCSLicense);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void commitTransaction() throws PersistenceException
  {
    try
    {
      //Attempt to retrieve cached Bridelin Context (current thread action)
      com.bridelin.security.api.Context xyContext = BridelinContextUtil.getCachedBridelinContext();
      // No cached context, or one that isn't a BridelinConnection, means nothing to commit, so this
      // returns without error.
      if ((xyContext == null) || !(xyContext instanceof BridelinConnection))
        return;
  
      ((BridelinConnection)xyContext).forceCommitContext();
    }
    catch (Exception exc)
    {
      // Any failure, runtime ones included, reaches callers as a checked PersistenceException with
      // the cause kept.
      throw new PersistenceException("Transaction committal failed", exc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void rollbackTransaction()
  {
    try
    {
      //Attempt to retrieve cached Bridelin Context (current thread action)
      com.bridelin.security.api.Context xyContext = BridelinContextUtil.getCachedBridelinContext();
      // Same guard as commitTransaction: without a cached BridelinConnection there is nothing to
      // roll back.
      if ((xyContext == null) || !(xyContext instanceof BridelinConnection))
        return;
  
      ((BridelinConnection)xyContext).forceRollbackContext();
    }
    catch(Exception exc)
    {
      //Only log rather than throw exception.
      LogServiceFactory.getInstance().logDebug("Bridelin context rollback failure.", exc);
    }
  }


  /**
   * {@inheritDoc}
   */
  public boolean purgeBridelinContext()
  {
    // Result comes straight from removeCachedBridelinContext; no commit or rollback happens first.
    return BridelinContextUtil.removeCachedBridelinContext();
  }


  public PlugInDocumentManager getPlugInDocumentManager()
  {
    return _plugDocMgr;
  }

  
  public SessionDocumentManager getSessionDocumentManager()
  {
    return _sDocMgr;
  }


  public BrandingDocumentManager getBrandingDocumentManager()
  {
    return _sBrandDocMgr;
  }
  
  public QueueTaskDocumentManager getQueueTaskDocumentManager()
  {
    return _queueTaskDocMgr;
  }


  public String getMimeType(String fileName)
  {
    return FileImport.getMimeType(fileName);    
  }

  public String analyzeDatabase() throws Exception
  {
    // Each resource is set back to null right after release, so finally only releases what a
    // failure left open and never returns a connection twice.
    JDBCConnection jdbcConnection = null;
    com.bridelin.security.api.Context ctx = null;
    String msg;

    try
    {
      StringBuilder sb = new StringBuilder();
      jdbcConnection = JDBCConnectionPool.borrowBaseConnection();
      msg = LearnSchemaAnalyzeTask.executeAnalyze(jdbcConnection, "Global Bridelin Schema");

      sb.append(msg);

      // The base connection goes back before a Bridelin context is taken, so at most one pooled
      // connection or context is held at a time.
      JDBCConnectionPool.returnConnection(jdbcConnection);
      jdbcConnection = null;

      ctx = BridelinContextUtil.getContext();

      //Get all document store names.
      String[] dsNames = DocumentStore.getAllDocumentStoreNames(ctx);

      // Released before the loop, so no context is held while docstore connections are borrowed.
      BridelinContextUtil.releaseContext(ctx);
      ctx = null;

      // Report order is global schema first, then each document store in the order returned; with
      // no stores only the global result comes back.
      for (String dsName : dsNames)
      {
        String desc = String.format("Bridelin Docstore Pool [%s]", dsName);
        // One connection per store name, returned before the next store is analyzed.
        jdbcConnection = JDBCConnectionPool.borrowConnection(dsName);

        msg = LearnSchemaAnalyzeTask.executeAnalyze(jdbcConnection, desc);
        sb.append(msg);

        JDBCConnectionPool.returnConnection(jdbcConnection);
        jdbcConnection = null;
      }

      return sb.toString();
    }
    finally
    {
      // Release any Bridelin context in use.
      BridelinContextUtil.releaseContext(ctx);

      if (jdbcConnection != null)
      {
        try
        {
          JDBCConnectionPool.returnConnection(jdbcConnection);
        }
        //Don't let this exception stop any other cleanup activity.
        catch (InternalException e)
        {
          LogServiceFactory.getInstance().logError("Failure on analyze: Bridelin tables", e);
        }
      }
    }
  }

  
  /**
   * Always reports live; no check of Bridelin or the database is made.
   */
  public boolean isLive()
  {
    return true;
  }
  
  
  public AvatarDocumentManager getAvatarDocumentManager()
  {
    return _aDocMgr;
  }
}
