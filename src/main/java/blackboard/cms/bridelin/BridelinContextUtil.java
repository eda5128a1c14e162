package blackboard.cms.bridelin;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.user.User;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.annotations.VisibleForTesting;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Collection of utility functions for obtaining contexts and managing them.
 */
public class BridelinContextUtil
{
  /**
   * Used as an attribute value on the context for storing the original security manager of a connection. The stored
   * value is a <code>java.util.LinkedList</code> of FileSystemSecurityManager6 objects. A list is used instead of
   * simply storing a single security manager in case security manager overrides are nested (a stack of security
   * managers).
   */
  public static final String SECURITY_MGR_KEY = "sec.mgr";

  /**
   * Holds at most one Bridelin context per thread. getContext and getBridelinServletContext reuse it
   * while its user matches the caller, and replace it when the user differs.
   */
  private static final ThreadLocal<Context> _threadBridelinContext = new ThreadLocal<Context>();

  /**
   * Get context for the user of the current Blackboard context.
   *
   * @return context
   */
  public static Context getContext()
  {
    // Uses the user of the current Blackboard context, which may be null or a guest.
    ContextManager cm = ContextManagerFactory.getInstance();
    blackboard.platform.context.Context bbCtx = cm.getContext();
    User user = bbCtx.getUser();
    return BridelinContextUtil.getContext(user);
  }

  /**
   * Override the context's security manager with the file system admin security manager.
   *
   * @param ctx
   */
  public static void overrideSecurityManager(Context ctx)
  {
    overrideSecurityManager(ctx, FileSystemAdminSecurityManager.getInstance());
  }

  /**
   * Override the context's security manager with the provided security manager.
   *
   * @param ctx
   * @param secMgr
   */
  public static void overrideSecurityManager(Context ctx, FileSystemSecurityManager6 secMgr)
  {
    if (ctx == null)
    {
      return;
    }

    // The stack lives on the current Blackboard context, not on ctx. Nested overrides must
    // therefore be undone with restoreSecurityManager in reverse order on the same request.
    Deque<FileSystemSecurityManager6> previousSecMgrs = getPreviousSecurityManagers();
    FileSystemSecurityManager6 currentSecurityManager = ctx.getContextFileSystemSecurityManager6();
    // Pushed before the replacement so restore can put it back. A null current manager is pushed
    // as-is, and restore turns it into the standard manager.
    previousSecMgrs.addLast(currentSecurityManager);

    ctx.setFileSystemSecurityManager6(secMgr);

  }

  /**
   * Force-rolls back the provided Bridelin connection. Only BridelinConnection instances are accepted.
   *
   * @param context
   */
  public static void reconnectContext(Context context)
  {
    // Any other Context type is rejected with an unchecked exception rather than ignored.
    if (context instanceof BridelinConnection)
    {
      try
      {
        ((BridelinConnection)context).forceRollbackContext();
      }
      catch (BridelinException e)
      {
        throw new PersistenceRuntimeException("Reconnect attempt failed.", e);
      }
    }
    else
    {
      throw new PersistenceRuntimeException("Invalid called for provided context argument. "
                                                     + "Only BridelinConnection accepted.");
    }
  }

  /**
   * Restore the context's security manager to its previous security manager.
   *
   * @param ctx
   */
  public static void restoreSecurityManager(Context ctx)
  {
    if (ctx == null)
    {
      return;
    }

    FileSystemSecurityManager6 fMgr = null;
    Deque<FileSystemSecurityManager6> previousSecMgrs = getPreviousSecurityManagers();
    if (!previousSecMgrs.isEmpty())
    {
      // Pops the most recent override only. Two overrides need two restores before the original
      // manager is back.
      fMgr = previousSecMgrs.removeLast();
    }

    if (fMgr == null)
    {
      // An unbalanced restore (empty stack) or a stored null falls back to the standard manager
      // rather than leaving the override in place.
      fMgr = FileSystemStandardSecurityManager.getInstance();
    }

    ctx.setFileSystemSecurityManager6(fMgr);
  }

  /**
   * Utility method to get the list of previous security managers stored on the current Blackboard context.
   *
   * @return list of previous security managers.
   */
  private static Deque<FileSystemSecurityManager6> getPreviousSecurityManagers()
  {
    blackboard.platform.context.Context bbCtx = ContextManagerFactory.getInstance().getContext();

    @SuppressWarnings("unchecked")
    Deque<FileSystemSecurityManager6> originalSecurityManagers =
        (Deque<FileSystemSecurityManager6>)bbCtx.getAttribute(SECURITY_MGR_KEY);

    if (null == originalSecurityManagers)
    {
      // Created lazily and stored back on the context. Later calls get this same instance, so the
      // changes made through the returned deque persist.
      originalSecurityManagers = new LinkedList<FileSystemSecurityManager6>();

      bbCtx.setAttribute(SECURITY_MGR_KEY, originalSecurityManagers);
    }

    return originalSecurityManagers;
  }

  /**
   * Returns true if the specified Context has an attached FileSystemAdminSecurityManager, false otherwise.
   *
   * @param ctx The context to test.
   *
   * @return true if the specified Context has an attached FileSystemAdminSecurityManager, false otherwise.
   */
  public static boolean isAdminSecurityManager(Context ctx) throws BridelinException
  {
    if (ctx == null)
    {
      return false;
    }

    // A null context reports false instead of throwing.
    return ctx.isAdminSecurityManager();
  }

  /**
   * Verify that the bandwidth for the provided context has not been exceeded for the given directory.
   *
   * @param vServer
   *          virtual server
   * @param directory
   *          directory for which to test.
   * @param context
   *          bridelin context
   * @return True if bandwidth has not been exceeded, otherwise false.
   * @throws BridelinException
   */
  public static boolean verifyBandwidth(VirtualServer vServer, String directory, Context context)
  throws BridelinException
  {
    return FileSystemStandardSecurityManager.getInstance().verifyBandwidth(vServer, directory, context);
  }

  /**
   * Get context for the given user. If a context already exists on the current thread under a different user, close
   * it and create a new context.
   *
   * @param user
   * @return context
   */
  @SuppressWarnings("squid:S1181")
  public static Context getContext(User user)
  {
    Context cachedBridelinContext = getCachedBridelinContextForUser(user);
    if (cachedBridelinContext != null)
    {
      return cachedBridelinContext;
    }

    try
    {
      // Use a context obtained from the storage service.
      BridelinConnection wCtx = BridelinConnectionImpl.getBridelinConnection(user);
      // Replaces anything already on the thread. The lookup above has already committed and
      // cleared a mismatched context.
      cacheBridelinContext(wCtx);
      return wCtx;
    }
    catch (Exception e)
    {
      // Checked and unchecked failures alike are rethrown unchecked, so callers need no throws
      // clause.
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * Obtain a bridelin wrapped servlet context for the curent calling context. Uses the passed in HTTP Servlet Request &
   * Response objects and configuration properties.
   *
   * @param req
   *          HTTP Servlet Request
   * @param res
   *          HTTP Servlet Response
   * @param props
   *          Configuration Properties
   * @return An instance of the Bridelin Servlet Context class.
   */
  public static BridelinServletContext getBridelinServletContext(HttpServletRequest req,
      HttpServletResponse res, Properties props) throws BridelinException
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    Context cachedBridelinContext = getCachedBridelinContextForUser(user);
    if (cachedBridelinContext != null)
    {
      // A cached servlet context is returned only if its user matched. A cached plain connection
      // is force-committed and then overwritten below without being removed first.
      if (cachedBridelinContext instanceof BridelinServletContext)
      {
        return (BridelinServletContext)cachedBridelinContext;
      }
      else
      {
        ((BridelinConnection)cachedBridelinContext).forceCommitContext();
      }
    }

    // Use a wrapped context obtained from a servlet's request or response
    WrappedBridelinServletConnection wCtx = WrappedBridelinServletConnection.getWrappedConnection(req, res, props);
    cacheBridelinContext(wCtx);
    return wCtx;
  }

  /**
   * Get the Bridelin VirtualServer object for the current context.
   *
   * @return The VirtualServer object.
   */
  public static VirtualServer getVirtualServer()
  {
    return BridelinData.getVirtualServer();
  }

  /**
   * Release the provided context by committing it, rolling it back if the commit fails.
   *
   * @param ctx
   *          Bridelin context
   */
  public static void releaseContext(Context ctx)
  {
    if (ctx == null)
    {
      return;
    }

    try
    {
      // Any exception from the commit, not only BridelinException, triggers the rollback.
      // releaseContext therefore does not throw a checked exception.
      ctx.commitContext();
    }
    catch (Exception exc)
    {
      // Attempt to commit the context failed, roll it back.
      rollbackContext(ctx);
    }
  }

  /**
   * Rollback the provided context.
   *
   * @param ctx
   *          Bridelin context
   */
  public static void rollbackContext(Context ctx)
  {
    if (ctx == null)
    {
      return;
    }
    try
    {
      // Only BridelinException is swallowed here; unchecked exceptions from the rollback still reach
      // the caller.
      ctx.rollbackContext();
    }
    catch (BridelinException e)
    {
      // Don't do anything with the exception.
    }
  }

  /**
   * Returns a threadlocal bridelin context if one exists.
   *
   * @return a threadlocal bridelin context if one exists.
   */
  public static Context getCachedBridelinContext()
  {
    return _threadBridelinContext.get();
  }

  /**
   * A threadlocal bridelin context is cached and returned back if the provided user matches it. If the threadlocal
   * bridelin context does not match the provided user a commit is issued and the threadlocal is cleared.
   * Then null is returned.
   *
   * @return a threadlocal bridelin context if one exists.
   */
  @VisibleForTesting
  protected static Context getCachedBridelinContextForUser(User user)
  {
    // Guest and null users are both keyed as "NOBODY", the same key used for guest and ticket
    // context users. Anonymous callers therefore share one cached context.
    String username = "NOBODY";
    if (null != user && !user.isGuest())
    {
      username = user.getUserName();
    }

    Context cachedBridelinContext = _threadBridelinContext.get();
    if (cachedBridelinContext != null)
    {
      try
      {
        UserBase userBase = cachedBridelinContext.getContextUser();
        // A context with no user gets an empty id, which never equals "NOBODY", so it is not
        // reused for anonymous callers.
        String userBaseId = (userBase == null) ? "" : userBase.getID();
        if ("guest".equals(userBaseId) || userBase instanceof TicketUser)
        {
          userBaseId = "NOBODY";
        }
        if (!username.equals(userBaseId))
        {
          // The new Exception is never thrown; it only puts the calling stack into the log. The
          // mismatched context is committed, or rolled back if the commit fails, before it is dropped.
          LogServiceFactory.getInstance().logWarning("Found another user's context on the current thread. Closing that and creating another. Usernames mismatch: "
                                                         + username + " vs " + userBaseId, new Exception("for-the-stacktrace"));
          try
          {
            ((BridelinConnection)cachedBridelinContext).forceCommitContext();
          }
          catch (BridelinException commitExc)
          {
            ((BridelinConnection)cachedBridelinContext).forceRollbackContext();
            throw commitExc;
          }
          finally
          {
            _threadBridelinContext.remove();
          }
        }
        else
        {
          // The cache is left as it is on a match, so repeated calls for the same user return the
          // same instance.
          return cachedBridelinContext;
        }

      }
      catch (BridelinException exc)
      {
        // log the exception
        LogServiceFactory.getInstance().logError("Trouble getting userBase id", exc);
      }
    }

    // Null means no reusable context, and the caller is expected to create and cache one.
    return null;
  }

  /**
   * Cache the bridelin context on the current thread, replacing any context already cached there.
   *
   * @param xyContext bridelin context
   * @param user
   *
   * @deprecated No longer handles bridelin cached contexts. xyContext does not need to be committed or rolled back if
   *             it exists on the thread. Only one context is allowed to exist on a thread.
   */
  @Deprecated
  public static void cacheContext(Context xyContext, User user)
  {
    // user is ignored. Matching by user happens only when a context is read back.
    cacheBridelinContext(xyContext);
  }

  /**
   * Cache the bridelin context on the current thread, replacing any context already cached there.
   *
   * @param xyContext bridelin context
   */
  private static void cacheBridelinContext(Context xyContext)
  {
    // Cache the value for use by the thread in later requests
    _threadBridelinContext.set(xyContext);
  }

  /**
   * Performs a rollback on a threadlocal bridelin context if one exists and removes the reference from the current
   * thread.
   *
   * @return false if the context was dirty, was not a BridelinConnection or could not be rolled back.
   */
  @SuppressWarnings("squid:S1143")
  public static boolean removeCachedBridelinContext()
  {
    boolean removedWithoutLeak = true;
    try
    {
      Context xyContext = getCachedBridelinContext();
      if (xyContext != null)
      {
        // A dirty context is still rolled back and removed. The false result only reports that
        // uncommitted work was discarded.
        if (xyContext.isDirty())
        {
          LogServiceFactory.getInstance()
            .logWarning("Bridelin context is dirty, should have been committed already. User " +
                        xyContext.getContextUser().getID() + " thread: " + Thread.currentThread().getName());
          removedWithoutLeak = false;
        }

        if (xyContext instanceof BridelinConnection)
        {
          ((BridelinConnection)xyContext).forceRollbackContext();
        }
        else
        {
          LogServiceFactory.getInstance()
              .logWarning("Cached Bridelin context is not a BridelinConnection object. "
                              + "Only BridelinConnection should be cached");
          removedWithoutLeak = false;
        }

        // Reached only if the rollback did not throw. After a failure the context stays cached and
        // the method returns false.
        _threadBridelinContext.remove();
      }
    }
    catch (Exception exc)
    {
      // if checking the cached page context fails exit quietly
      LogServiceFactory.getInstance().logDebug("Bridelin context rollback failure.", exc);
      removedWithoutLeak = false;
    }
    return removedWithoutLeak;
  }

  /**
   * Returns back a list holding the Bridelin Connection cached on the current thread for the current user, if any.
   *
   * @return Returns back a list of the cached Bridelin Connection for the current user.
   */
  @Deprecated
  public static List<BridelinConnection> getAllCachedContexts()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();

    // This lookup has the side effect of committing and clearing a context cached for another
    // user.
    Context xyContext = BridelinContextUtil.getCachedBridelinContextForUser(user);
    if (xyContext != null && xyContext instanceof BridelinConnection)
    {
      // At most one element, since only one context is cached per thread. The returned list is
      // fixed-size.
      return Arrays.asList((BridelinConnection)xyContext);
    }

    return Collections.emptyList();
  }


  /**
   * Simple Java Wrapper for the Bridelin Connection to allow easy access to
   * some of the main Bridelin Connection methods
   */
  public static class BridelinJDBCConnectionHelper
  {
    // Main Bridelin Connection class
    private JDBCConnection _xyJDBCCon;

    /**
     * Private constructor for wrapper
     *
     * @param xyCon An existing Bridelin Connection
     */
    private BridelinJDBCConnectionHelper(JDBCConnection xyCon)
    {
      _xyJDBCCon = xyCon;
    }

    /**
     * Wrapper for the Bridelin BridelinConnection class prepareStatement
     * method
     *
     * @param sql The SQL to prepare
     *
     * @return Returns back a PrepareStatement
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
      return _xyJDBCCon.prepareStatement(sql);
    }

    /**
     * Wrapper for the Bridelin BridelinConnection class rollback
     * method.
     */
    public void rollback() throws SQLException
    {
      _xyJDBCCon.rollback();
    }

    /**
     * Private way to grab the bridelin connection
     *
     * @return Returns the base Bridelin Connection.
     */
    private JDBCConnection getBridelinJDBCConnection()
    {
      return _xyJDBCCon;
    }
  }

  /**
   * A simple wrapper class for all attempts to borrow or
   * return connections.
   */
  public static class BridelinJDBCConnectionPoolHelper
  {
    /**
     * Main logic to borrow a connection from the Bridelin
     * Pool
     *
     * @param docstoreName Name of the connection to borrow from
     * @return Returns back the Bridelin Connection helper object
     * @throws BridelinException Thrown if any logic goes bad
     */
    public static BridelinJDBCConnectionHelper borrowConnection(String docstoreName) throws BridelinException
    {
      // The helper must be handed back through returnConnection, the only way to reach the wrapped
      // connection for returning it to the pool.
      return new BridelinJDBCConnectionHelper(JDBCConnectionPool.borrowConnection(docstoreName));
    }

    /**
     * Main logic to return a connection to the Bridelin
     * Pool
     *
     * @param xyConHelper The Bridelin Connection Helper
     * @throws BridelinException Thrown if any logic goes bad
     */
    public static void returnConnection(BridelinJDBCConnectionHelper xyConHelper) throws BridelinException
    {
      // xyConHelper must come from borrowConnection, and it must not be null.
      JDBCConnectionPool.returnConnection(xyConHelper.getBridelinJDBCConnection());
    }
  }
}
