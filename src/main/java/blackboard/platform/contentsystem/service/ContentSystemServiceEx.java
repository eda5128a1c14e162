package blackboard.platform.contentsystem.service;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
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
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;

/**
 * The content system as the host platform sees it: the managers, the on/off switch and the
 * transaction of the current thread.
 */
public interface ContentSystemServiceEx
{
  /** Builds the managers; the getters return null until this has run. */
  void serviceInit(ConfigurationService config);

  /** Starts the storage server. */
  void serviceStartup();

  /** Stops the storage server. */
  void serviceShutdown();

  Class<?> getServiceInterface();

  MetadataManager getMetadataManager();

  NavigationManager getNavigationManager();

  DocumentManager getDocumentManager();

  DocumentManagerEx getDocumentManagerEx();

  PrivateDocumentManager getPrivateDocumentManager();

  BookmarkManager getBookmarkManager();

  ArtifactDocumentManager getArtifactDocumentManager();

  SecurityManager getSecurityManager();

  SecurityManagerEx getSecurityManagerEx();

  ResourceLinkManager getResourceLinkManager();

  SearchManager getSearchManager();

  PlugInDocumentManager getPlugInDocumentManager();

  SessionDocumentManager getSessionDocumentManager();

  BrandingDocumentManager getBrandingDocumentManager();

  QueueTaskDocumentManager getQueueTaskDocumentManager();

  AvatarDocumentManager getAvatarDocumentManager();

  boolean isContentSystemEnabled();

  boolean isContentCollectionViewEnabled();

  void setContentSystemEnabled(boolean isEnabled) throws PersistenceException, ValidationException;

  boolean isFileManagerAvailableToUser();

  boolean isContentSystemPath(String path);

  boolean canSaveArtifactFiles();

  /** Commits the storage context cached for the current thread, if any. */
  void commitTransaction() throws PersistenceException;

  /** Rolls back the storage context cached for the current thread, if any. */
  void rollbackTransaction();

  boolean purgeBridelinContext();

  String getMimeType(String fileName);

  String analyzeDatabase() throws Exception;

  boolean isLive();
}
