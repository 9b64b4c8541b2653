/*
 * Generic persistence operations that run SQL text looked up under the subclass prefix. Subclasses
 * bind parameters through encodeData and encodePK; each fills from a start index and returns the
 * next one, so the methods chain them in the order the SQL expects: key then data for ".save",
 * data then key for ".update", and the key alone for ".delete" and ".load". Every write borrows a
 * connection from the default pool, commits on success, rolls back and rethrows on SQLException,
 * and closes its resources in finally.
 */
package mobi.torvarix.sql.object;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

/**
 * Базовый класс для всех сущностей
 */
public abstract class Entity extends Query {
  static Logger logger = Logger.getLogger(Entity.class);

  protected abstract int encodeData(PreparedStatement stmt, int pos) throws SQLException;

  protected abstract int encodePK(PreparedStatement stmt, int pos) throws SQLException;

  public int save() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(".save"));
      encodeData(stmt, encodePK(stmt, 1));
      res = stmt.executeUpdate();
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(con, stmt);
    }
    return res;
  }

  public int update() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(".update"));
      encodePK(stmt, encodeData(stmt, 1));
      res = stmt.executeUpdate();
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(con, stmt);
    }
    return res;
  }

  public int saveOrUpdate() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement updateStmt = null;
    PreparedStatement insertStmt = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      updateStmt = con.prepareStatement(getResource(".update"));
      // An update is tried first. Only a zero row count falls back to an insert, which binds key
      // then data in the same order as save.
      encodePK(updateStmt, encodeData(updateStmt, 1));
      res = updateStmt.executeUpdate();
      if (res == 0) {
        insertStmt = con.prepareStatement(getResource(".save"));
        encodeData(insertStmt, encodePK(insertStmt, 1));
        res = insertStmt.executeUpdate();
      }
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(updateStmt);
      cleanup(con, insertStmt);
    }
    return res;
  }

  public int delete() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(".delete"));
      encodePK(stmt, 1);
      res = stmt.executeUpdate();
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(con, stmt);
    }
    return res;
  }

  /**
   * Reads at most the first matching row into this object and returns 1, or returns 0 when no row
   * matches. Unlike the writes, it neither commits nor rolls back.
   */
  public int load() throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(".load"));
      encodePK(stmt, 1);
      rs = stmt.executeQuery();
      if (rs.next()) {
        decode(rs, 1);
        return 1;
      }
      return 0;
    } finally {
      cleanup(con, stmt, rs);
    }
  }

  /**
   * Runs the statement stored under key with params bound by position through setObject, so two
   * params fill indexes 1 and 2. Returns the count of affected rows.
   */
  public int executeUpdate(String key, Object... params) throws SQLException {
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(key));
      int pos = 1;
      for (Object param : params) {
        stmt.setObject(pos++, param);
      }
      int count = stmt.executeUpdate();
      con.commit();
      return count;
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(con, stmt);
    }
  }

  /**
   * con is null when getConnection itself failed. A failing rollback is only logged, so the caller
   * still receives the original exception.
   */
  protected static void safeRollback(Connection con) {
    try {
      if (con != null) con.rollback();
    } catch (SQLException e) {
      logger.warn(e);
    }
  }

}
