/*
 * Exercises the AndroidDB bridge through App.call, the way the page does, checking the JSON
 * strings it returns for saved results, JX progress and the wrong-answer book. Two tests first
 * write a database file at an older schema version and then start the activity, so that opening
 * the database runs the upgrade from that version.
 */
package com.rennevan.qxjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbBridgeTest {

  /**
   * The bridge returns JSON text, so list reads its answer as an array.
   */
  private static JSONArray list(App app, String method, Object... args) throws Exception {
    return new JSONArray((String) app.call("AndroidDB", method, args));
  }

  @Test
  public void recordsAreListedNewestFirstAndDeleted() throws Exception {
    App app = new App(false, false);
    // The nickname is passed with surrounding spaces; it is later read back as "小明", so it is
    // trimmed before storing.
    JSONObject first = new JSONObject((String) app.call("AndroidDB", "saveResult", " 小明 ", "{\"qi\":3}", "qxjy"));
    assertTrue(first.getBoolean("ok"));
    // The pause gives the next record a later creation time, so the newest-first order is fixed.
    Thread.sleep(5);
    // Twelve characters are accepted, while thirteen ("abcdefghijklm" below) are refused.
    app.call("AndroidDB", "saveResult", "abcdefghijkl", "{\"qi\":5}", "qxjy");
    // Saved under liujing, so it stays out of the qxjy list, which therefore holds 2 rows.
    app.call("AndroidDB", "saveResult", "小红", "{}", "liujing");

    JSONArray qxjy = list(app, "queryResults", "qxjy");
    assertEquals(2, qxjy.length());
    assertEquals("abcdefghijkl", qxjy.getJSONObject(0).getString("nickname"));
    assertEquals("小明", qxjy.getJSONObject(1).getString("nickname"));
    assertEquals(3, qxjy.getJSONObject(1).getJSONObject("scores").getInt("qi"));

    assertEquals("{\"ok\":true}", app.call("AndroidDB", "deleteResult", first.getLong("id")));
    // The row is already gone, so the second delete reports false.
    assertEquals("{\"ok\":false}", app.call("AndroidDB", "deleteResult", first.getLong("id")));
    assertEquals(1, list(app, "queryResults", "qxjy").length());
  }

  @Test
  public void badRecordsAreRefused() throws Exception {
    App app = new App(false, false);
    for (String nickname : new String[] {"", "   ", "abcdefghijklm"}) {
      assertEquals("{\"ok\":false,\"error\":\"invalid nickname\"}",
          app.call("AndroidDB", "saveResult", nickname, "{}", "qxjy"));
    }
    assertEquals("{\"ok\":false,\"error\":\"invalid feature\"}",
        app.call("AndroidDB", "saveResult", "小明", "{}", "other"));
    // Scores that are not valid JSON are refused; only the start of the answer is checked because
    // the error text is not fixed.
    assertTrue(((String) app.call("AndroidDB", "saveResult", "小明", "{", "qxjy")).startsWith("{\"ok\":false"));
    assertEquals(0, list(app, "queryResults", "qxjy").length());
    // An unknown feature yields an empty array rather than an error.
    assertEquals("[]", app.call("AndroidDB", "queryResults", "other"));
  }

  @Test
  public void progressKeepsOneRowPerLevelAndSub() throws Exception {
    App app = new App(false, false);
    app.call("AndroidDB", "saveJxProgress", "L1", 1);
    // Saving the same level and sub again keeps a single row, and sub 2 adds the second, giving 2
    // rows.
    app.call("AndroidDB", "saveJxProgress", "L1", 1);
    app.call("AndroidDB", "saveJxProgress", "L1", 2);
    JSONArray rows = list(app, "getJxProgress");
    assertEquals(2, rows.length());
    assertEquals("L1", rows.getJSONObject(0).getString("level"));
  }

  @Test
  public void wrongAnswersCountAndTwoRightOnesInARowRemoveThem() throws Exception {
    App app = new App(false, false);
    app.call("AndroidDB", "addJxWrong", "q1", "气虚");
    // Trace: wrong, right (streak 1), wrong again (count 2, streak back to 0), then two rights in
    // a row give streak 2 and remove q1.
    assertEquals("{\"streak\":1,\"removed\":false}", app.call("AndroidDB", "jxCorrect", "q1"));
    app.call("AndroidDB", "addJxWrong", "q1", "气虚");
    // q2 is added later, so it comes first in the book.
    Thread.sleep(5);
    app.call("AndroidDB", "addJxWrong", "q2", "血瘀");

    JSONArray book = list(app, "getJxWrong");
    assertEquals("q2", book.getJSONObject(0).getString("id"));
    assertEquals(2, book.getJSONObject(1).getInt("wrong_count"));
    assertEquals(0, book.getJSONObject(1).getInt("streak"));

    assertEquals("{\"streak\":1,\"removed\":false}", app.call("AndroidDB", "jxCorrect", "q1"));
    assertEquals("{\"streak\":2,\"removed\":true}", app.call("AndroidDB", "jxCorrect", "q1"));
    assertEquals(1, list(app, "getJxWrong").length());
    // An id with no entry answers streak 0 and nothing removed.
    assertEquals("{\"streak\":0,\"removed\":false}", app.call("AndroidDB", "jxCorrect", "none"));
  }

  /**
   * Opens the same database file the activity uses, so a test can shape it before the activity
   * starts.
   */
  private static SQLiteDatabase database() {
    File file = RuntimeEnvironment.getApplication().getDatabasePath("tcm_diagnosis.db");
    file.getParentFile().mkdirs();
    return SQLiteDatabase.openOrCreateDatabase(file, null);
  }

  /**
   * The version 1 schema has only the diagnosis table, with no feature column; after the upgrade
   * its row is listed under qxjy and the JX tables accept writes.
   */
  @Test
  public void aVersion1DatabaseKeepsItsRecordsAsQxjy() throws Exception {
    SQLiteDatabase db = database();
    db.execSQL("CREATE TABLE diagnosis (id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " nickname TEXT NOT NULL, created_at INTEGER NOT NULL, scores TEXT NOT NULL)");
    db.execSQL("INSERT INTO diagnosis (nickname, created_at, scores) VALUES ('老王', 1, '{}')");
    db.setVersion(1);
    db.close();
    App app = new App(false, false);
    assertEquals("老王", list(app, "queryResults", "qxjy").getJSONObject(0).getString("nickname"));
    app.call("AndroidDB", "saveJxProgress", "L1", 1);
    app.call("AndroidDB", "addJxWrong", "q1", "气虚");
    assertEquals(1, list(app, "getJxProgress").length());
    assertEquals(1, list(app, "getJxWrong").length());
  }

  @Test
  public void aVersion3DatabaseLosesItsProgressAndKeepsItsWrongBook() throws Exception {
    App first = new App(false, false);
    first.call("AndroidDB", "saveJxProgress", "L1", 1);
    first.call("AndroidDB", "addJxWrong", "q1", "气虚");
    // Destroying the first activity releases the file before its version is rewritten.
    first.controller.destroy();
    SQLiteDatabase db = database();
    // Setting version 3 makes the next open upgrade from 3, which empties the progress table and
    // keeps the wrong book.
    db.setVersion(3);
    db.close();
    App app = new App(false, false);
    assertEquals(0, list(app, "getJxProgress").length());
    assertEquals(1, list(app, "getJxWrong").length());
  }
}
