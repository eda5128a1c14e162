package blackboard.cms.bridelin;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * BridelinConnection interface
 *
 */
public interface BridelinConnection
    extends Context
{
    /**
     * Forcibly rollback bridelin context
     * @throws com.bridelin.common.api.BridelinException
     */
    public void forceRollbackContext()
                    throws BridelinException;

    /**
     * Foribly commit bridelin context
     * @throws com.bridelin.common.api.BridelinException
     */
    public void forceCommitContext()
                    throws BridelinException;
}
