/*
 * Exercises Entity with a two-column key (a, b) against an item table recreated before each test.
 * It covers save, load, update and delete, saveOrUpdate, query with and without a row handler,
 * executeUpdate with extra arguments, and the rollback after a failed statement. Item binds the
 * key through encodePK and the other columns through encodeData. decode reads all four columns in
 * table order. A load or query that finds no row leaves the fields as they were, while a query
 * without a handler leaves the last row decoded.
 */
package mobi.torvarix.sql.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.sql.pool.ConnectionPool;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EntityTest {
  static class Item extends Entity {
    int a;
    String b;
    String name;
    int qty;

    Item(int a, String b, String name, int qty) {
      this.a = a;
      this.b = b;
      this.name = name;
      this.qty = qty;
    }

    protected String getResourcePrefix() {
      return "item";
    }

    /**
     * Binds the int before the string; the last test also calls this on a plain JDBC statement, so
     * this order must match the placeholders of item.delete.
     */
    protected int encodePK(PreparedStatement stmt, int pos) throws SQLException {
      stmt.setInt(pos++, a);
      stmt.setString(pos++, b);
      return pos;
    }

    protected int encodeData(PreparedStatement stmt, int pos) throws SQLException {
      stmt.setString(pos++, name);
      stmt.setInt(pos++, qty);
      return pos;
    }

    /**
     * Reads four columns from pos in table order, key first, and returns pos + 4 for any column
     * that follows.
     */
    public int decode(ResultSet rs, int pos) throws SQLException {
      a = rs.getInt(pos++);
      b = rs.getString(pos++);
      name = rs.getString(pos++);
      qty = rs.getInt(pos++);
      return pos;
    }

    public String toString() {
      return a + "/" + b + "/" + name + "/" + qty;
    }
  }

  /**
   * Kept static so the lock test can open its own JDBC connection with the default keys.
   */
  static Properties config = new Properties();

  @BeforeClass
  public static void configure() throws IOException {
    config.load(EntityTest.class.getResourceAsStream("/test.properties"));
    ConnectionPool.init(config);
    Query.initEnvironment(config);
  }

  @Before
  public void createTable() throws SQLException {
    Item item = new Item(0, null, null, 0);
    item.executeUpdate(".drop");
    item.executeUpdate(".create");
  }

  @Test
  public void savesLoadsUpdatesAndDeletesByTwoColumnKey() throws SQLException {
    assertEquals(1, new Item(1, "x", "first", 5).save());
    Item loaded = new Item(1, "x", null, 0);
    assertEquals(1, loaded.load());
    assertEquals("1/x/first/5", loaded.toString());

    assertEquals(1, new Item(1, "x", "second", 6).update());
    loaded.load();
    assertEquals("1/x/second/6", loaded.toString());

    assertEquals(1, loaded.delete());
    Item missing = new Item(1, "x", "kept", 9);
    // No row matches, so the count is 0 and the fields set in the constructor stay untouched.
    assertEquals(0, missing.load());
    assertEquals("1/x/kept/9", missing.toString());
  }

  @Test
  public void saveOrUpdateInsertsThenUpdates() throws SQLException {
    assertEquals(1, new Item(2, "y", "new", 1).saveOrUpdate());
    assertEquals(1, new Item(2, "y", "changed", 2).saveOrUpdate());
    Item loaded = new Item(2, "y", null, 0);
    loaded.load();
    assertEquals("2/y/changed/2", loaded.toString());
  }

  @Test
  public void queryWithHandlerSeesEveryRowInOrder() throws SQLException {
    new Item(2, "b", "two", 2).save();
    new Item(1, "a", "one", 1).save();
    List<String> rows = new ArrayList<>();
    // The rows were saved as 2 then 1 but arrive as 1 then 2, so the order comes from item.all,
    // not from insertion.
    assertEquals(2, new Item(0, null, null, 0).query(".all", res -> rows.add(res.toString())));
    assertEquals(Arrays.asList("1/a/one/1", "2/b/two/2"), rows);
  }

  @Test
  public void queryWithoutHandlerKeepsLastRowAndNoRowKeepsFields() throws SQLException {
    new Item(1, "a", "one", 1).save();
    new Item(2, "b", "two", 2).save();
    Item item = new Item(0, null, null, 0);
    // Both rows are decoded into item in turn, so afterwards it holds the second one.
    assertEquals(2, item.query(".all"));
    assertEquals("2/b/two/2", item.toString());
    // The extra arguments fill the placeholders of item.load in order, here a = 3 and b = "c"; no
    // row has that key, so the count is 0.
    assertEquals(0, item.query(".load", 3, "c"));
    assertEquals("2/b/two/2", item.toString());
  }

  @Test
  public void executeUpdateBindsInOrderAndCounts() throws SQLException {
    new Item(1, "a", "one", 7).save();
    new Item(2, "b", "two", 7).save();
    new Item(3, "c", "three", 8).save();
    Item item = new Item(0, null, null, 0);
    // "seven" and 7 are bound in order; two of the three rows have qty 7, so 2 rows change, while
    // row 3 keeps three/8.
    assertEquals(2, item.executeUpdate(".rename", "seven", 7));
    item.query(".all");
    assertEquals("3/c/three/8", item.toString());
  }

  @Test
  public void failedExecuteUpdateRollsBackAndFreesItsLocks() throws SQLException {
    Item item = new Item(1, "a", "one", 1);
    item.save();
    // The key (1, "a") already exists, so this insert fails.
    assertThrows(SQLException.class, () -> item.executeUpdate(".save", 1, "a", "copy", 2));
    try (Connection other = DriverManager.getConnection(config.getProperty("default.source"),
        config.getProperty("default.user"), config.getProperty("default.password"))) {
      // With a one-second lock wait, a row lock still held by the failed statement's connection
      // would make the delete below fail quickly; success shows that connection was rolled back.
      other.createStatement().execute("SET innodb_lock_wait_timeout = 1");
      PreparedStatement stmt = other.prepareStatement(config.getProperty("item.delete"));
      // Binds a and b at positions 1 and 2, the placeholders of item.delete.
      item.encodePK(stmt, 1);
      assertEquals(1, stmt.executeUpdate());
    }
  }
}
