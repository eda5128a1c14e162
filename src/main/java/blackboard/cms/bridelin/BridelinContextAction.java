package blackboard.cms.bridelin;

import com.bridelin.security.api.Context;

/**
 * An interface that contains a generic method which determines user security context.
 *
 * @param <T>
 */
public interface BridelinContextAction<T>
{

    /**
     * Runs with context
     *
     * @param context used to run task with
     * @return result returned, if anything
     * @throws Exception error, if any
     */
    T run(Context context)
        throws Exception;
}
