/*
 * Builds an Oracle ConnectionPoolDataSource from Properties, taking URL, user, password and an
 * optional login timeout from keys formed as the prefix plus a fixed suffix; any SQLException
 * during setup yields null instead of a thrown error.
 */
package mobi.torvarix.sql.pool;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.apache.log4j.Logger;

public class OracleCPDSFactory implements CPDSFactory {
	
	private static Logger logger = Logger.getLogger(OracleCPDSFactory.class);
    
    @Override
    public ConnectionPoolDataSource getInstance(Properties config, String prefix) {
        try {
            OracleConnectionPoolDataSource cpds = new OracleConnectionPoolDataSource();
            cpds.setURL(config.getProperty(prefix+".source"));
            cpds.setUser(config.getProperty(prefix+".user"));
            cpds.setPassword(config.getProperty(prefix+".password"));
            String loginTime = config.getProperty(prefix+".max.login.time");
            // The timeout key is optional; when it is absent, no timeout call is made.
            if(loginTime != null) {
                try {
                    cpds.setLoginTimeout(Integer.parseInt(loginTime));
                } catch(NumberFormatException ex) {
                    // Integer.parseInt failure is caught here, so a bad timeout never stops the
                    // source from being built.
                    logger.warn("Invalid number format for " + prefix + ".max.login.time. Using default: " + cpds.getLoginTimeout());
                }
            }
            
            return cpds;
        } catch (SQLException e) {
            logger.error("Could not init oracle factory", e);
        }
        
        // Null signals that construction or a setter threw SQLException, which was logged above.
        return null;
    }
    
}
