/*
 * Runs one note through a MySQL table from start to finish. It sets up the default pool and
 * registers the SQL for every operation under the note prefix. It then recreates the table, saves
 * two notes, updates the first, loads it into a fresh object, lists all rows and deletes the
 * second. Each step prints the count the library call returns. ConnectionPool.init and
 * Query.initEnvironment must both run before the first statement is executed.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import mobi.torvarix.sql.object.AutoLongIDEntity;
import mobi.torvarix.sql.object.Query;
import mobi.torvarix.sql.pool.ConnectionPool;

/**
 * Saves, updates, loads, lists and deletes notes. The JDBC URL is the first argument.
 */
public class Example {
  /**
   * Maps one row of example_note; the id column is handled by the superclass and only text is
   * added here.
   */
  static class Note extends AutoLongIDEntity {
    String text;

    Note(String text) {
      this.text = text;
    }

    protected String getResourcePrefix() {
      return "note";
    }

    /**
     * note.save and note.update both put text as their first placeholder, so text is bound at pos
     * and the next free position is returned.
     */
    protected int encodeData(PreparedStatement stmt, int pos) throws SQLException {
      stmt.setString(pos++, text);
      return pos;
    }

    public int decode(ResultSet rs, int pos) throws SQLException {
      // The superclass reads the id first, which matches the column order id, text in note.load
      // and note.all.
      pos = super.decode(rs, pos);
      text = rs.getString(pos++);
      return pos;
    }

    public String toString() {
      return getId() + " " + text;
    }
  }

  public static void main(String[] args) throws SQLException {
    Properties config = new Properties();
    // Keys under the name default are read by ConnectionPool only when that pool is first made.
    config.setProperty("default.source", args.length > 0 ? args[0] : "jdbc:mysql://127.0.0.1:3306/test");
    config.setProperty("default.user", "root");
    config.setProperty("default.password", "");
    ConnectionPool.init(config);

    Properties sql = new Properties();
    // Calls such as executeUpdate(".drop") pass a suffix; with the prefix note it matches these
    // keys.
    sql.setProperty("note.drop", "DROP TABLE IF EXISTS example_note");
    sql.setProperty("note.create", "CREATE TABLE example_note (id BIGINT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(100))");
    sql.setProperty("note.save", "INSERT INTO example_note (text) VALUES (?)");
    sql.setProperty("note.lastid", "SELECT LAST_INSERT_ID()");
    sql.setProperty("note.update", "UPDATE example_note SET text = ? WHERE id = ?");
    sql.setProperty("note.load", "SELECT id, text FROM example_note WHERE id = ?");
    sql.setProperty("note.all", "SELECT id, text FROM example_note ORDER BY id");
    sql.setProperty("note.delete", "DELETE FROM example_note WHERE id = ?");
    Query.initEnvironment(sql);

    Note first = new Note("first");
    // The result is not printed: this drop only clears a table left over from an earlier run.
    first.executeUpdate(".drop");
    System.out.println("create: " + first.executeUpdate(".create"));
    System.out.println("save: " + first.save() + ", id " + first.getId());
    Note second = new Note("second");
    System.out.println("save: " + second.save() + ", id " + second.getId());
    first.text = "first, updated";
    System.out.println("update: " + first.update());
    // Only the id is set and text starts null, so the printed text shows that load filled it from
    // the row.
    Note loaded = new Note(null);
    loaded.setId(first.getId());
    System.out.println("load: " + loaded.load() + ", note " + loaded);
    int rows = loaded.query(".all", res -> System.out.println("  row: " + res));
    System.out.println("query: " + rows + " rows");
    System.out.println("delete: " + second.delete());
  }
}
