/*
 * Checks database-generated ids on AutoLongIDEntity. Each save must store its new id on the
 * object, and saveOrUpdate must insert when the given id is not in the table. A save that throws
 * must leave no row behind. The table is dropped and recreated before every test, and rows reads
 * it back through note.all, so each test starts empty. Both statements and pool settings come from
 * test.properties on the classpath.
 */
package mobi.torvarix.sql.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.sql.pool.ConnectionPool;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AutoLongIDEntityTest {
  static class Note extends AutoLongIDEntity {
    /**
     * This is a field rather than a constant, so a test can point every lookup at other keys;
     * failedLastIdRollsBackInsert sets it to badnote.
     */
    String prefix = "note";
    String text;

    Note(long id, String text) {
      super(id);
      this.text = text;
    }

    protected String getResourcePrefix() {
      return prefix;
    }

    protected int encodeData(PreparedStatement stmt, int pos) throws SQLException {
      stmt.setString(pos++, text);
      return pos;
    }

    public int decode(ResultSet rs, int pos) throws SQLException {
      pos = super.decode(rs, pos);
      text = rs.getString(pos++);
      return pos;
    }

    public String toString() {
      return getId() + ":" + text;
    }
  }

  @BeforeClass
  public static void configure() throws IOException {
    Properties config = new Properties();
    config.load(AutoLongIDEntityTest.class.getResourceAsStream("/test.properties"));
    ConnectionPool.init(config);
    // The same Properties hold both the pool keys and the statement keys.
    Query.initEnvironment(config);
  }

  @Before
  public void createTable() throws SQLException {
    Note note = new Note(0, null);
    note.executeUpdate(".drop");
    note.executeUpdate(".create");
  }

  private List<String> rows() throws SQLException {
    List<String> rows = new ArrayList<>();
    // Each row is rendered as id:text; saveReadsEachGeneratedId expects the rows in save order.
    new Note(0, null).query(".all", res -> rows.add(res.toString()));
    return rows;
  }

  @Test
  public void saveReadsEachGeneratedId() throws SQLException {
    Note first = new Note(0, "first");
    Note second = new Note(0, "second");
    assertEquals(1, first.save());
    assertEquals(1, second.save());
    assertNotEquals(first.getId(), second.getId());
    assertEquals(Arrays.asList(first.toString(), second.toString()), rows());
  }

  @Test
  public void saveOrUpdateInsertsUnknownIdThenUpdates() throws SQLException {
    Note note = new Note(42, "new");
    assertEquals(1, note.saveOrUpdate());
    // The given 42 is replaced by the generated id, so the second saveOrUpdate finds the row and
    // updates it instead of inserting a second row.
    assertNotEquals(42, note.getId());
    note.text = "changed";
    assertEquals(1, note.saveOrUpdate());
    assertEquals(Arrays.asList(note.toString()), rows());
  }

  @Test
  public void failedLastIdRollsBackInsert() throws SQLException {
    Note note = new Note(0, "lost");
    note.prefix = "badnote";
    assertThrows(SQLException.class, note::save);
    // An empty table proves that whatever the save had already written was rolled back when it
    // threw.
    assertEquals(Collections.emptyList(), rows());
  }
}
