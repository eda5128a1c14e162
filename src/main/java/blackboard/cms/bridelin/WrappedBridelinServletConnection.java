package blackboard.cms.bridelin;

import blackboard.db.ConnectionManager;
import blackboard.util.ExceptionUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.BridelinServletContextImpl;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WrappedBridelinServletConnection
 *
 */
public final class WrappedBridelinServletConnection
                extends BridelinServletContextImpl
                implements BridelinServletContext, BridelinConnection
{
    /**
     * Private: instances are created only through getWrappedConnection.
     */
    private WrappedBridelinServletConnection(HttpServletRequest req, HttpServletResponse res, Properties props)
        throws StorageServerException, InvalidRequestException
    {
        super(req, res, props);
    }

    protected static WrappedBridelinServletConnection getWrappedConnection(HttpServletRequest req,
                                                                         HttpServletResponse res,
                                                                         Properties props)
        throws StorageServerException, InvalidRequestException
    {
        return new WrappedBridelinServletConnection(req, res, props);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortTransaction(Exception e)
    {
        // When the default connection manager reports an open transaction, nothing is aborted
        // here. Unlike the commit and rollback paths, an exception from this check is not caught
        // and propagates to the caller.
        if(ConnectionManager.getDefaultInstance().isInTransaction(null)) {
            // don't want to rollback if we are in a transaction.
            return;
        }

        super.abortTransaction(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commitContext()
        throws StorageServerException
    {
        // A non-forced commit is skipped while a transaction is open; see commitContext(boolean).
        commitContext(false);
    }

    /**
     *
     * @throws StorageServerException
     */
    private void commitContext(boolean force)
        throws StorageServerException
    {
        try {
            // When force is true the transaction check is skipped entirely, so a forced commit
            // always reaches the superclass.
            if(!force && ConnectionManager.getDefaultInstance().isInTransaction(null)) {
                // don't want to commit if we are inside a tranaction.
                return;
            }
        } catch (Throwable t) {
            // Error thrown by the transaction check; only thread death is rethrown,
            // otherwise the commit goes ahead.
            ExceptionUtil.checkForThreadDeath(t);
        }

        super.commitContext();
    }

    /**
     *
     * @throws StorageServerException
     */
    private void rollbackContext(boolean force)
        throws StorageServerException
    {
        try {
            // Same rule as commitContext(boolean). When force is true the superclass rollback
            // always runs.
            if(!force && ConnectionManager.getDefaultInstance().isInTransaction(null)) {
                // don't want to rollback if we are inside a tranaction.
                return;
            }
        } catch (Throwable t) {
            // Error thrown by the transaction check; only thread death is rethrown,
            // otherwise the rollback goes ahead.
            ExceptionUtil.checkForThreadDeath(t);
        }

        super.rollbackContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollbackContext()
        throws StorageServerException
    {
        rollbackContext(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceCommitContext()
                    throws BridelinException
    {
        // Commits even inside an open transaction, unlike commitContext().
        commitContext(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceRollbackContext()
                    throws BridelinException
    {
        // Rolls back even inside an open transaction, unlike rollbackContext().
        rollbackContext(true);
    }
}
