/*
 * Checks that both data-source factories read the keys under the pool name, and that
 * ConnectionPool sends jdbc:oracle: sources through the Oracle factory. The factory tests only
 * build data sources and never connect. The last test expects the connection attempt itself to
 * fail.
 */
package mobi.torvarix.sql.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.junit.Test;

public class ConnectionPoolTest {

    private static final String ORACLE_SOURCE = "jdbc:oracle:thin:@127.0.0.1:1:XE";

    /**
     * Every key sits under the pool name p; the login time is passed as a raw string so that a
     * test can supply a value that is not a number.
     */
    private static Properties config(String source, String loginTime) {
        Properties config = new Properties();
        config.setProperty("p.source", source);
        config.setProperty("p.user", "scott");
        config.setProperty("p.password", "tiger");
        config.setProperty("p.max.login.time", loginTime);
        return config;
    }

    @Test
    public void mysqlFactoryReadsPrefixedKeysAndSkipsLoginTimeThatIsNoNumber() throws NamingException {
        MysqlConnectionPoolDataSource cpds = (MysqlConnectionPoolDataSource) new MysqlCPDSFactory()
                .getInstance(config("jdbc:mysql://127.0.0.1:3306/test", "soon"), "p");
        assertEquals("jdbc:mysql://127.0.0.1:3306/test", cpds.getURL());
        assertEquals("scott", cpds.getUser());
        // The password is read from the JNDI Reference the data source builds; the MySQL and
        // Oracle references spell the key differently.
        assertEquals("tiger", cpds.getReference().get("password").getContent());
    }

    @Test
    public void oracleFactoryReadsPrefixedKeysAndLoginTime() throws SQLException, NamingException {
        OracleConnectionPoolDataSource cpds = (OracleConnectionPoolDataSource) new OracleCPDSFactory()
                .getInstance(config(ORACLE_SOURCE, "7"), "p");
        assertEquals(ORACLE_SOURCE, cpds.getURL());
        assertEquals("scott", cpds.getUser());
        assertEquals("tiger", cpds.getReference().get("passWord").getContent());
        assertEquals(7, cpds.getLoginTimeout());
    }

    @Test
    public void oracleSourceIsPooledThroughOracleFactory() {
        ConnectionPool.init(config(ORACLE_SOURCE, "1"));
        // The error code is one set by the Oracle driver, which shows the pool was built through
        // OracleCPDSFactory; the connection itself is expected to fail.
        SQLException e = assertThrows(SQLException.class, () -> ConnectionPool.getConnection("p"));
        assertEquals(17002, e.getErrorCode());
    }
}
