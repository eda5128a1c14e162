package blackboard.cms.util;

import blackboard.base.NestedRuntimeException;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.db.BbDatabase;
import blackboard.db.DataStoreDescriptor;
import blackboard.persist.DatabaseContainer;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.Properties;

/**
 * Gives access to the Bridelin admin database, registering it on first use by deriving its settings
 * from the default admin database.
 */
public class CMSBbDatabaseFactory
{

    /**
     * The JVM initialises this class once, on first access, so getDatabaseContainer needs no
     * locking.
     */
    private static class DatabaseContainerHolder
    {
        // This initialization will be performed the first time that the
        // inner class is referenced
        public static final DatabaseContainer instance = DatabaseContainer.getNamedInstance(BridelinData.getAdminDatabaseName());
    }


    public static BbDatabase getBridelinIntance()
    {
        // An instance that is already registered is reused, so registration only happens when this
        // lookup misses.
        BbDatabase bridelinDb = BbDatabase.getInstance(BridelinData.getAdminDatabaseName());
        if(bridelinDb != null)
            return bridelinDb ;

        // The host, instance, port, driver, URL and pool settings are copied from the default
        // admin database. The user, password, database name and key are specific to the CMS.
        DataStoreDescriptor descriptor = new DataStoreDescriptor();

        BbDatabase defaultDb = BbDatabase.getInstance(BbDatabase.getAdminInstanceName());
        DataStoreDescriptor defaultDbDesc = defaultDb.getDescriptor();

        descriptor.setAppVersion( defaultDbDesc.getAppVersion() );
        descriptor.setDbHost( defaultDbDesc.getDbHost() );
        descriptor.setDbInstance( defaultDbDesc.getDbInstance() );
        descriptor.setDbPass( ConfigurationServiceFactory.getInstance().getBbProperty( "bbconfig.cs.db.cms-user.pass" ) );
        descriptor.setDbPort( defaultDbDesc.getDbPort() );
        descriptor.setDbUser( BridelinData.getCmsMSSQLUsername() );
        descriptor.setDbName( BridelinData.getAdminDatabaseName());
        descriptor.setDriver( defaultDbDesc.getDriver() );
        Properties p = defaultDbDesc.getDriverProps();
        if (p != null)
            descriptor.setDriverProps( p );
        descriptor.setIsDefault( false );
        descriptor.setIsStatisticInstance( false );
        descriptor.setIsVirtualTemplate( false );
        descriptor.setJdbcUrl( defaultDbDesc.getJdbcUrl() );
        descriptor.setKey( BridelinData.getAdminDatabaseName() );
        descriptor.setPoolClassName( defaultDbDesc.getPoolClassName() );
        descriptor.setReconnectTimeOut( defaultDbDesc.getReconnectTimeOut() );
        if (defaultDbDesc.getPoolProps() != null)
            descriptor.setPoolProps( (Properties) defaultDbDesc.getPoolProps().clone() );
        try
        {
            BbDatabase.registerContext(descriptor);
        }
        catch (Exception exc)
        {
            // A failed registration is rethrown unchecked, so callers need no throws clause.
            throw new NestedRuntimeException("Registration of cms failed", exc);
        }
        // The instance is looked up again under the same name that was set as the descriptor key
        // above.
        return(BbDatabase.getInstance( BridelinData.getAdminDatabaseName()));
    }

    /**
     * DO NOT HOLD ON TO THIS OBJECT!
     * This method simply gets the singleton DatabaseContainer.
     * <p>
     * This class is thread safe.
     * <p>
     *
     * @return The {@link DatabaseContainer} instance to return.
     */
    public static DatabaseContainer getDatabaseContainer()
    {
        return DatabaseContainerHolder.instance;
    }
}
