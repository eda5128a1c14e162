package blackboard.cms.bridelin;

import blackboard.data.user.User;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Preconditions;
import com.bridelin.security.api.Context;

/**
 * Utility that empowers the executor of business logic to simplify the
 * generation of bridelin context, inclusive of release/commit, and exception
 * handling.
 *
 * @param <T>
 *            object type returned from run block, if any
 */
public abstract class BridelinContextExecutor<T>
    implements BridelinContextAction<T>
{

    /**
     * Execute shortcut for an anonymous constructor instance. Generates
     * Security Context from the System user; will NOT override Security
     * Manager status.
     *
     * @return returned object, if anything
     */
    public final T execute()
    {
        // The instance overloads pass this, so the subclass's run method is the action.
        return execute(this, null, false);
    }

    /**
     * Execute shortcut for an anonymous constructor instance. Generates
     * Security Context from the supplied user; will NOT override Security
     * Manager status.
     *
     * @return returned object, if anything
     */
    public final T execute(final User user)
    {
        return execute(this, user, false);
    }

    /**
     * Execute shortcut for an anonymous constructor instance. Generates
     * Security Context with the System user; will override Security Manager
     * status depending upon supplied parameter.
     *
     * @return returned object, if anything
     */
    public final T execute(final boolean overrideSecurityManager)
    {
        return execute(this, null, overrideSecurityManager);
    }

    /**
     * Executor instance with Security Context defaulted from the System user; will NOT
     * override Security Manager status. Handles context
     * release/commit/rollback as part of general execution lifecycle.
     *
     * @param action the BridelinContextAction which holds the behavior.
     *
     * @return result returned, if anything
     */
    public static <T> T execute(final BridelinContextAction<T> action)
    {
        return execute(action, null, false);
    }

    /**
     * Executor instance with Security Context defaulted from the System user; will override
     * Security Manager status depending upon supplied parameter. Handles
     * context release/commit/rollback as part of general execution lifecycle.
     *
     * @param action the BridelinContextAction which holds the behavior.
     * @param overrideSecurityManager toggles the BridelinSecurityManager for service and framework operations that must
     *                                be executed as super user or otherwise bypass standard Bridelin security model.
     * @return result returned, if anything
     */
    public static <T> T execute(final BridelinContextAction<T> action, final boolean overrideSecurityManager)
    {
        return execute(action, null, overrideSecurityManager);
    }

    /**
     * Executor instance with Security Context defaulted from the supplied
     * user; will NOT override Security Manager status. Handles context
     * release/commit/rollback as part of general execution lifecycle.
     *
     * @param action
     *
     * @param user
     *            object defining Security Context, defaults to System user if
     *            supplied param is null
     * @return result returned, if anything
     */
    public static <T> T execute(final BridelinContextAction<T> action, final User user)
    {
        return execute(action, user, false);
    }

    /**
     * Executor instance with Security Context defaulted from the supplied user and overrides
     * the Security Manager status depending upon supplied parameter. Handles context
     * release/commit/rollback as part of general execution lifecycle.
     *
     * @param action the BridelinContextAction which holds the behavior.
     * @param user
            object defining Security Context, defaults to System user if
            supplied param is null
     * @param overrideSecurityManager toggles the BridelinSecurityManager for service and framework operations that must
     *                                be executed as super user or otherwise bypass standard Bridelin security model.
     * @return result returned, if anything
     */
    public static <T> T execute(final BridelinContextAction<T> action,
                                final User user,
                                final boolean overrideSecurityManager)
    {
        // A null action fails here, before any context is obtained.
        Preconditions.checkNotNull(action);

        T result = null;
        // A null user yields the System-user context. Because this runs outside the try, a failure
        // here propagates unchanged and nothing is rolled back or restored.
        final Context context = user == null ? BridelinContextUtil.getContext() : BridelinContextUtil
                .getContext(user);
        try
        {
            if(overrideSecurityManager) {
                // The override is applied inside the try so that the finally block restores it
                // even if the override or the action throws.
                BridelinContextUtil.overrideSecurityManager(context);
            }
            result = action.run(context);
            // The context is released only on success. A RuntimeException thrown by the release is
            // also caught below and triggers a rollback.
            BridelinContextUtil.releaseContext(context);
        }
        catch (final RuntimeException e)
        {
            // RuntimeExceptions are rolled back and rethrown unchanged, without wrapping.
            BridelinContextUtil.rollbackContext(context);
            throw e;
        }
        catch (final Throwable t)
        {
            BridelinContextUtil.rollbackContext(context);
            // Rollback happens before the thread-death check, so even thread death leaves the
            // context rolled back. Any other checked exception or error is wrapped in
            // PersistenceRuntimeException.
            ExceptionUtil.checkForThreadDeath(t);
            throw new PersistenceRuntimeException(t);
        }
        finally
        {
            if(overrideSecurityManager) {
                // Runs after either release or rollback, so the override never outlives this call.
                BridelinContextUtil.restoreSecurityManager(context);
            }
        }

        // null when the action returns null; callers cannot tell that apart from "no result".
        return result;
    }
}
