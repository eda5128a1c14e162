/*
 * Clears the XY_RUNNING_SERVERS table and then re-syncs cloud storage configuration from the
 * platform properties when a clone reset runs. Both steps share one Bridelin context with the
 * security manager overridden. If the delete fails, the sync is skipped.
 */
package blackboard.cms.bridelin;

import blackboard.cms.util.CloudStorageConfigUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.install.CloneResetHandler;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * BridelinCloneResetHandler is an implementation for the CloneResetHandler
 * for the bridelin clone reset.
 *
 */
public class BridelinCloneResetHandler
    implements CloneResetHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReset()
    {
        BridelinContextExecutor.execute(ctx -> {
            // Removing the potential cache infrastructure server node after
            // clone.
            try {
                deleteFromXyRunningServers(ctx);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logError(
                    "Failed to delete XY_RUNNING_SERVERS during clone reset", e);
                // Wrapping the checked exception lets it leave the lambda, and the executor rolls
                // the context back before rethrowing it unchanged.
                throw new RuntimeException(e);
            }

            CloudStorageConfigUtil.syncConfig(ConfigurationServiceFactory.getInstance().getBbProperties(), ctx);
            return true;
        }, true);
    }

    private void deleteFromXyRunningServers(Context ctx) throws SQLException, StorageServerException {
        // The cast assumes the context is a ContextImpl; any other type raises ClassCastException,
        // which the catch above logs and rethrows.
        JDBCConnection l_dbcon = ((ContextImpl) ctx).getBaseDBConnection();
        try (PreparedStatement l_stmt = l_dbcon.prepareStatement("DELETE FROM XY_RUNNING_SERVERS")) {
            l_stmt.executeUpdate();
        }
    }
}
