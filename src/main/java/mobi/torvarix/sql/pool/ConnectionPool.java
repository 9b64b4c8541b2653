/*
 * Keeps one SharedPoolDataSource per pool name, built from the shared configuration on the first
 * request for that name and reused afterwards. The vendor factory is chosen only from the prefix
 * of name.source.
 */
package mobi.torvarix.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

/**
 * Named connection pools. A pool is made on first use from the keys of its name in the
 * configuration given to init: name.source, name.user, name.password, name.max.login.time.
 */
public class ConnectionPool {

    /**
     * Stays null until init runs; getPool dereferences it on the first use of each name, so that
     * call throws NullPointerException if init has not run.
     */
    private static Properties config;

    /**
     * Only accessed inside the synchronized getPool and never emptied, so a pool lasts as long as
     * the class.
     */
    private static final Map<String, SharedPoolDataSource> pools = new HashMap<>();

    /**
     * Sets the configuration for pools made from now on; pools already made stay as they are.
     */
    public static synchronized void init(Properties config) {
        ConnectionPool.config = config;
    }

    /**
     * Auto-commit is switched off on every connection handed out: the driver may reset the
     * session when a pooled connection is taken, and callers commit or roll back themselves.
     */
    public static Connection getConnection(String name) throws SQLException {
        Connection con = getPool(name).getConnection();
        con.setAutoCommit(false);
        return con;
    }

    private static synchronized SharedPoolDataSource getPool(String name) {
        SharedPoolDataSource pool = pools.get(name);
        if (pool == null) {
            // A missing source becomes an empty string, which is not an Oracle URL and falls to
            // the MySQL factory; any value starting jdbc:oracle: selects OracleCPDSFactory.
            String source = config.getProperty(name + ".source", "");
            CPDSFactory factory = source.startsWith("jdbc:oracle:") ? new OracleCPDSFactory() : new MysqlCPDSFactory();
            pool = new SharedPoolDataSource();
            pool.setConnectionPoolDataSource(factory.getInstance(config, name));
            pools.put(name, pool);
        }
        return pool;
    }
}
