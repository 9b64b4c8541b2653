/*
 * Contract for creating a pooled-connection data source from configuration properties and a
 * data-source name.
 */
package mobi.torvarix.sql.pool;

import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

interface CPDSFactory {
  ConnectionPoolDataSource getInstance(Properties configProps, String dataSourceName);
}
