/*
 * Shared base that looks up SQL text in one static Properties table by prefix plus key and runs
 * select statements. Each result row is decoded into this same object starting at column 1, and
 * the handler variant passes that object to the handler after every row. initEnvironment must run
 * before any lookup. Connections, statements and result sets are closed through the cleanup
 * overloads, which log close failures instead of throwing.
 */
package mobi.torvarix.sql.object;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

/**
 * Базовый класс для всех запросов
 */
public abstract class Query {
  static Logger logger = Logger.getLogger(Query.class);

  protected static final String defaultPoolName = "default";

  /**
   * Shared by all subclasses. It stays null until initEnvironment runs, and until then getResource
   * throws NullPointerException.
   */
  private static Properties sqlResources;

  public abstract int decode(ResultSet rs, int pos) throws SQLException;

  protected abstract String getResourcePrefix();

  public static void initEnvironment(Properties res) {
    Query.sqlResources = res;
  }

  /**
   * Builds the property name by concatenation, so prefix "user" and key ".load" give "user.load".
   * A name that is absent yields null.
   */
  protected String getResource(String key) throws SQLException {
    return sqlResources.getProperty(getResourcePrefix() + key);
  }

  public int query(String key, QueryResultHandler handler, Object... params) throws SQLException {
    return querySql(getResource(key), handler, params);
  }

  public int querySql(String sql, QueryResultHandler handler, Object... params) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(sql);
      int pos = 1;
      for (Object param : params) {
        stmt.setObject(pos++, param);
      }
      rs = stmt.executeQuery();
      int count = 0;
      while (rs.next()) {
        decode(rs, 1);
        ++count;
        // The handler receives this instance, which the next row overwrites, so it must copy
        // anything it wants to keep.
        handler.handleResult(this);
      }
      return count;
    } finally {
      cleanup(con, stmt, rs);
    }
  }

  public int query(String key, Object... params) throws SQLException {
    return querySql(getResource(key), params);
  }

  public int querySql(String sql, Object... params) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(sql);
      int pos = 1;
      for (Object param : params) {
        stmt.setObject(pos++, param);
      }
      rs = stmt.executeQuery();
      int count = 0;
      // The count returned is the number of rows decoded. After the loop, this object holds the
      // values of the last row.
      while (rs.next()) {
        decode(rs, 1);
        ++count;
      }
      return count;
    } finally {
      cleanup(con, stmt, rs);
    }
  }

  /**
   * Closes in the reverse order of opening and attempts each close even if an earlier one failed.
   */
  protected void cleanup(Connection con, PreparedStatement stmt, ResultSet rs) {
    if (rs != null){
      try { rs.close(); } catch (SQLException e) { logger.error("Could not close ResultSet for " + getResourcePrefix(), e); }
    }
    if (stmt != null){
      try { stmt.close(); } catch (SQLException e) { logger.error("Could not close PreparedStatement for " + getResourcePrefix(), e); }
    }
    if (con != null){
      try { con.close(); } catch (SQLException e) { logger.error("Could not close Connection for " + getResourcePrefix(), e); }
    }
  }

  protected void cleanup(Connection con, PreparedStatement stmt) {
    if (stmt != null){
      try { stmt.close(); } catch (SQLException e) { logger.error("Could not close PreparedStatement for " + getResourcePrefix(), e); }
    }
    if (con != null){
      try { con.close(); } catch (SQLException e) { logger.error("Could not close Connection for " + getResourcePrefix(), e); }
    }
  }

  protected void cleanup(PreparedStatement stmt) {
    if (stmt != null){
      try { stmt.close(); } catch (SQLException e) { logger.error("Could not close PreparedStatement for " + getResourcePrefix(), e); }
    }
  }
}
