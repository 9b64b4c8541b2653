/*
 * Entity whose primary key is a single long generated by the database. It binds and decodes only
 * the id and leaves the data columns to subclasses. Its save paths insert without the key, then
 * run the ".lastid" query on the same connection and store the returned value in id before
 * committing.
 */
package mobi.torvarix.sql.object;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mobi.torvarix.sql.pool.ConnectionPool;

public abstract class AutoLongIDEntity extends Entity {
  long id;

  public AutoLongIDEntity() {
  }

  public AutoLongIDEntity(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * Binds id at pos and returns the next free index. For example, after encodeData has filled
   * indexes 1 to 3, this binds id at 4 and returns 5.
   */
  protected int encodePK(PreparedStatement stmt, int pos) throws SQLException {
    stmt.setLong(pos++, this.id);
    return pos;
  }

  /**
   * Reads only the id from column pos and returns pos+1, so a subclass can decode its own columns
   * after it.
   */
  public int decode(ResultSet rs, int pos) throws SQLException {
    id = rs.getLong(pos++);
    return pos;
  }

  public int save() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement idStmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      stmt = con.prepareStatement(getResource(".save"));
      encodeData(stmt, 1);
      res = stmt.executeUpdate();
      idStmt = con.prepareStatement(getResource(".lastid"));
      rs = idStmt.executeQuery();
      if (rs.next()) {
        id = rs.getLong(1);
      }
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(stmt);
      cleanup(con, idStmt, rs);
    }
    return res;
  }

  public int saveOrUpdate() throws SQLException {
    int res = 0;
    Connection con = null;
    PreparedStatement updateStmt = null;
    PreparedStatement insertStmt = null;
    PreparedStatement idStmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection(defaultPoolName);
      updateStmt = con.prepareStatement(getResource(".update"));
      encodePK(updateStmt, encodeData(updateStmt, 1));
      res = updateStmt.executeUpdate();
      // Zero updated rows means no row with this id exists, so it inserts and then fetches the new
      // id. The count returned comes from whichever statement ran last.
      if (res == 0) {
        insertStmt = con.prepareStatement(getResource(".save"));
        encodeData(insertStmt, 1);
        res = insertStmt.executeUpdate();
        idStmt = con.prepareStatement(getResource(".lastid"));
        rs = idStmt.executeQuery();
        if (rs.next()) {
          id = rs.getLong(1);
        }
      }
      con.commit();
    } catch (SQLException e) {
      safeRollback(con);
      throw e;
    } finally {
      cleanup(updateStmt);
      cleanup(insertStmt);
      cleanup(con, idStmt, rs);
    }
    return res;
  }
}
