/*
 * Exposes the settings and live counters of one named JDBC connection pool as a JMX bean. Only the
 * pool id is kept, and every getter looks the pool up again through getPool, so each reading
 * reflects the pool as loaded at call time. A lookup failure is logged and treated as a missing
 * pool instead of being thrown to the reader.
 */
package blackboard.cms.bridelin;

import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnectionPool;

/**
 * This class is responsible for returning the current setting values for
 * a specified JDBC connection pool.
 *
 */
public class BridelinConnectionPool
    implements BridelinConnectionMBean
{
    /**
     * Assigned only in the constructor, this id decides both which pool is fetched and which pool
     * type is requested for it.
     */
    private String _poolID;

    /**
     * JDBCConnectionPool
     *
     * @param poolID
     */
    public BridelinConnectionPool(String poolID){
        // The id is not checked here; a null id would fail later in getPool with a
        // NullPointerException when it is compared.
        _poolID = poolID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPoolID(){
        return _poolID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDBType()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        // When the pool cannot be found, string getters return BRIDELIN_POOL_EMPTY and int getters
        // return 0.
        return ( pool == null ) ? BRIDELIN_POOL_EMPTY : pool.getPoolParameters().getDBType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDBUserName()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? BRIDELIN_POOL_EMPTY : pool.getPoolParameters().getDBUserName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJDBCDriverClassName()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? BRIDELIN_POOL_EMPTY : pool.getPoolParameters().getJDBCDriverClassName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJDBCConnectionURL()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? BRIDELIN_POOL_EMPTY : pool.getPoolParameters().getJDBCConnectionURL();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getConnectionExpirationMinutes()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        // A missing pool reads as 0, the same value as a pool whose setting really is 0.
        return ( pool == null ) ? 0 : pool.getPoolParameters().getConnectionExpirationMinutes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getConnectionDeadSeconds()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getPoolParameters().getConnectionDeadSeconds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        // The configured limits come from the pool parameters, while the counts further down are
        // read from the pool object itself.
        return ( pool == null ) ? 0 : pool.getPoolParameters().getMaxConnections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getPoolParameters().getMinConnections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        // Each getter does its own lookup, so values from separate calls are separate readings,
        // not one snapshot of the pool.
        return ( pool == null ) ? 0 : pool.getNumConnections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUsedConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getUsedConnections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUnusedConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getUnusedConnections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumWaits()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getNumWaits();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfDeadConnectionsFromServerStart()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getNumberOfDeadsFromServerStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentNumberOfDeadConnections()
    {
        JDBCConnectionPool pool = getPool(_poolID);
        return ( pool == null ) ? 0 : pool.getCurrentNumberOfDeads();
    }

    /**
     * @param bridelinPoolID
     * @return
     */
    public JDBCConnectionPool getPool(String bridelinPoolID)
    {
        // Starts as null so that a lookup ending in InternalException returns null, which the
        // getters treat as a missing pool.
        JDBCConnectionPool jdbcConnectionPool = null;
        try {
            // The pool type is "BRIDELIN_POOL" for that id and "DOCUMENT_STORE" for any other id.
            // This mirrors the naming split used when the beans are registered.
            if (bridelinPoolID.equals("BRIDELIN_POOL")) {
                jdbcConnectionPool = JDBCConnectionPool.getJDBCConnectionPool(
                                bridelinPoolID, "BRIDELIN_POOL");
            } else {
                jdbcConnectionPool = JDBCConnectionPool.getJDBCConnectionPool(
                                bridelinPoolID, "DOCUMENT_STORE");
            }
        } catch (InternalException e) {
            // Every getter calls this method, so a missing pool logs this error on each attribute
            // read; the exception is not rethrown.
            LogServiceFactory.getInstance().logRecurringError("Get Bridelin Connection Pool failed. ",e);
        }
        return jdbcConnectionPool;
    }

    /**
     * Marker returned by the string getters when no pool is found, so a missing pool can be told
     * apart from real settings.
     */
    private static final String BRIDELIN_POOL_EMPTY = "BRIDELIN_POOL_EMPTY";
}
