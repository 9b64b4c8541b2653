/*
 * Builds a MySQL ConnectionPoolDataSource from a Properties object, reading connection settings
 * under keys that start with a caller-given prefix; a login timeout is applied only when present
 * and numeric.
 */
package mobi.torvarix.sql.pool;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

import org.apache.log4j.Logger;

class MysqlCPDSFactory implements CPDSFactory{
	
	private static Logger logger = Logger.getLogger(MysqlCPDSFactory.class);
    
    @Override
    public ConnectionPoolDataSource getInstance(Properties config, String prefix) {
        try {
            MysqlConnectionPoolDataSource cpds = new MysqlConnectionPoolDataSource();
            // With prefix "db" the keys read are "db.source", "db.user", "db.password" and
            // "db.max.login.time".
            cpds.setURL(config.getProperty(prefix+".source"));
            cpds.setUser(config.getProperty(prefix+".user"));
            cpds.setPassword(config.getProperty(prefix+".password"));
            String loginTime = config.getProperty(prefix+".max.login.time");
            if(loginTime != null) {
                try {
                    cpds.setLoginTimeout(Integer.parseInt(loginTime));
                } catch(NumberFormatException ex) {
                    // A non-numeric value leaves the timeout unchanged, and the warning reports
                    // that current value.
                    logger.warn("Invalid number format for " + prefix + ".max.login.time. Using default: " + cpds.getLoginTimeout());
                }
            }
            
            return cpds;
        } catch (SQLException e) {
            logger.error("Could not init mysql factory", e);
        }
        
        // Reached only after an SQLException was logged, so callers must check for null.
        return null;
    }
    
    
}
