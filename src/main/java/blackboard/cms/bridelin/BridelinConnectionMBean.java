package blackboard.cms.bridelin;

/**
 * BridelinConnectionMBean
 *
 */
public interface BridelinConnectionMBean
{

    /**
     * Get the pool ID.
     *
     * @return returns the pool
     */
    public String getPoolID();

    /**
     * Get the DbType.
     *
     * @return returns the DbType
     */
    public String getDBType();

    /**
     * Get the DBUserName.
     *
     * @return returns the DBUserName
     */
    public String getDBUserName();

    /**
     * Get the JDBCDriverClassName.
     *
     * @return returns the JDBCDriverClassName
     */
    public String getJDBCDriverClassName();

    /**
     * Get the JDBCConnectionURL.
     *
     * @return returns the JDBCConnectionURL
     */
    public String getJDBCConnectionURL();

    /**
     * Get the connection expiration time in minutes.
     * An idle connection will be removed from the
     * connection pool after this time limit expires.
     *
     * @return returns the connection expiration minutes
     */
    public int getConnectionExpirationMinutes();

    /**
     * Get the connection dead time in seconds.
     * A connection that has been checked out longer
     * than this time limit will be considered dead.
     *
     * @return returns the time in seconds
     */
    public int getConnectionDeadSeconds();

    /**
     * Get the maximum number of connections per pool.
     *
     * @return the maximum number of connections for the pool
     */
    public int getMaxConnections();

    /**
     * Get the minimum number of connections per pool.
     *
     * @return the minimum number of connections for the pool
     */
    public int getMinConnections();

    /**
     * Get the number of connections per pool.
     *
     * @return the current number of connections for the pool
     */
    public int getNumConnections();

    /**
     * Get the number of used connections per pool.
     *
     * @return the number of in use connections
     */
    public int getUsedConnections();

    /**
     * Get the number of unused connections in the pool.
     *
     * @return the number of connections available for use
     */
    public int getUnusedConnections();

    /**
     * Get the number of waits for a connections.
     *
     * @return number of waits for a connection.
     */
    public int getNumWaits();

    /**
     * Get the number of connections that had expired or were dead from server start
     *
     * @return number of dead connections from server start
     */
    public int getNumberOfDeadConnectionsFromServerStart();

    /**
     * Get the number of connections that had expired but were not automatically closed by Bridelin in a timely fashion
     *
     * @return number of dead connections
     */
    public int getCurrentNumberOfDeadConnections();
}
