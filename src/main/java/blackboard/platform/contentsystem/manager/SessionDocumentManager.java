package blackboard.platform.contentsystem.manager;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.context.Context;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import java.io.InputStream;

/**
 * Files of the current user session, kept in a folder of the session.
 */
public interface SessionDocumentManager
{
  /**
   * Gets the session of the context's request, creating an unauthenticated one where the request
   * has none (also for a context without a request).
   *
   * @throws PersistenceException when no session can be had
   */
  static BbSession establishSafeBbSession(Context ctx) throws PersistenceException
  {
    BbSession session;
    try
    {
      session = BbSessionManagerServiceFactory.getInstance().safeGetSession(ctx.getRequest(), ctx.getResponse());
    }
    catch (RuntimeException e)
    {
      throw new PersistenceException("Could not establish a session", e);
    }
    if (session == null)
    {
      throw new PersistenceException("Could not establish a session");
    }
    return session;
  }

  ResourceFolder getFolder() throws PersistenceException;

  void removeResource(String pathElement) throws KeyNotFoundException, PersistenceException;

  void purgeFolder() throws KeyNotFoundException, PersistenceException;

  ResourceFile createFile(String pathElement, InputStream iStream, IDocumentManager.DuplicateFileHandling fCondition) throws KeyNotFoundException, PersistenceException;

  ResourceFile copyFile(String pathElement, ResourceFile resource) throws KeyNotFoundException, PersistenceException;

  ResourceFolder findOrCreateFolder(String pathElement) throws PersistenceException;

  ResourceFile loadFile(String pathElement) throws KeyNotFoundException, PersistenceException;

  boolean isAccessibleByLoggedOnUser(String location, BbSession session) throws PersistenceException;

  ResourceFolder createUniqueFolder() throws PersistenceException;
}
