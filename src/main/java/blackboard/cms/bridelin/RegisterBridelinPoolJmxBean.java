package blackboard.cms.bridelin;

import blackboard.util.JMXUtil;

import com.bridelin.common.dbConnect.JDBCConnectionPool;

public class RegisterBridelinPoolJmxBean {
    public static void registerBridelinPoolJmxBean() {
        JDBCConnectionPool[] JDBCConnectionPools = JDBCConnectionPool.getAllLoadedConnectionPools();
        for (JDBCConnectionPool connectionPool : JDBCConnectionPools) {
            String poolID = connectionPool.getPoolID();
            // The "BRIDELIN_POOL" id gets a fixed bean name. Every other loaded pool is named after
            // its own id, so each pool registers under a distinct name.
            if (poolID.equals("BRIDELIN_POOL")) {
                JMXUtil.registerLearnJmxBean("Global Database Pool ",
                                             new BridelinConnectionPool(poolID),
                                             BridelinConnectionMBean.class);
            } else {
                JMXUtil.registerLearnJmxBean("Document Store Pool " + poolID,
                                             new BridelinConnectionPool(poolID),
                                             BridelinConnectionMBean.class);
            }
        }
    }
}
