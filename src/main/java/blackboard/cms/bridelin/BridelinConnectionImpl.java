package blackboard.cms.bridelin;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.bridelin.impl.BlackboardUser;
import blackboard.cms.bridelin.impl.PortfolioAuthUtil;
import blackboard.cms.bridelin.impl.PortfolioUser;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.util.ExceptionUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Properties;
import java.util.Set;

/**
 * BridelinConnection implementaiton.
 *
 */
@SuppressWarnings("nls")
public class BridelinConnectionImpl
    extends ContextImpl
    implements Context, BridelinConnection
{
    /**
     * @param user
     * @param props
     */
    protected BridelinConnectionImpl(UserBase user, Properties props)
    {
        super(user, props);
    }

    /**
     * @param user
     * @return
     */
    protected static BridelinConnection getBridelinConnection(User user)
    {
        try
        {
            // The context is always built with empty properties.
            Properties props = new Properties();
            // The principal is chosen in this order: the given user, then the portfolio user if
            // any validated portfolios exist, then the unauthenticated principal.
            UserBase userBase;
            if (user != null)
            {
                userBase = BlackboardUser.buildBlackboardUser(user);
            }
            else
            {
                Set<String> portPkStrings = PortfolioAuthUtil.retrieveValidatedPortfolios();
                if(portPkStrings.size() > 0){
                    userBase = PortfolioUser.buildPortfolioUser();
                }else{
                    BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                    userBase = l_xyCoreInstance.getUnauthenticatedPrincipal();
                }
            }
            return new BridelinConnectionImpl(userBase, props);
        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, reaches the caller wrapped in
            // NestedRuntimeException.
            throw new NestedRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortTransaction(Exception e)
    {
        // Same rule as WrappedBridelinServletConnection: no abort while a transaction is open. An
        // exception from this check propagates.
        if (ConnectionManager.getDefaultInstance().isInTransaction(null))
        {
            // don't want to rollback if we are in a transaction.
            return;
        }

        super.abortTransaction(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commitContext() throws StorageServerException
    {
        commitContext(false);
    }

    /**
     *
     * @throws StorageServerException
     */
    private void commitContext(boolean force) throws StorageServerException
    {
        try
        {
            // force skips the transaction check, so forceCommitContext always commits. Any
            // Throwable from the check other than thread death lets the commit go ahead.
            if (!force && ConnectionManager.getDefaultInstance().isInTransaction(null))
            {
                // don't want to commit if we are inside a tranaction.
                return;
            }
        }
        catch (Throwable t)
        {
            // Error thrown by the transaction check; only thread death is rethrown,
            // otherwise the commit goes ahead.
            ExceptionUtil.checkForThreadDeath(t);
        }

        super.commitContext();
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void rollbackContext() throws StorageServerException
    {
        rollbackContext(false);
    }

    /**
     *
     * @throws StorageServerException
     */
    private void rollbackContext(boolean force) throws StorageServerException
    {
        try
        {
            // Same rule as commitContext(boolean). forceRollbackContext always reaches the
            // superclass rollback.
            if (!force && ConnectionManager.getDefaultInstance().isInTransaction(null))
            {
                // don't want to rollback if we are inside a tranaction.
                return;
            }
        }
        catch (Throwable t)
        {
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
    public void forceCommitContext() throws BridelinException
    {
        commitContext(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceRollbackContext() throws BridelinException
    {
        rollbackContext(true);
    }
}
