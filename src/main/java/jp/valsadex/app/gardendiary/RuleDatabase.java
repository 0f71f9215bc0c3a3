/*
 * Stores rule cards in a SQLite table, one row per card holding its rule type ordinal, percent and
 * subdata string. Cards are rebuilt through RuleManager.createRule from those three values plus
 * the row id. The static helpers open a fresh instance, do one operation and close it; an instance
 * holds its writable database until close.
 */
package jp.valsadex.app.gardendiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * ルールカードを保存するデータベースを管理するクラス。
 */
public class RuleDatabase {

  /**
   * RuleDatabase コンストラクタ。
   * 
   * @param context
   */
  RuleDatabase(Context context) {
    this.context = context.getApplicationContext();
    RuleDatabaseHelper helper = new RuleDatabaseHelper(this.context);
    // Opens or creates the database through the helper, which makes the table on first use.
    db = helper.getWritableDatabase();
  }

  private SQLiteDatabase db = null;
  Context context = null;
  private static final String[] columns = new String[] { "_id", "type", "percent", "subdata" };

  /**
   * 保存されているルールを全て読み込み、並び替えて返す
   * @param context
   * @return
   */
  public static ArrayList<RuleCard> loadRules(Context context) {
    RuleDatabase db = new RuleDatabase(context);
    ArrayList<RuleCard> list = new ArrayList<RuleCard>();
    // No filter or order is given, so the final order comes only from sortRules below.
    Cursor cursor = db.db.query("rule_list", columns, null, null, null, null, null);
    while (cursor.moveToNext()) {
      // The stored ordinal is turned back into a RuleType, which relies on the enum's order
      // matching what insert wrote.
      RuleCard rule = RuleManager.createRule(
              cursor.getLong(cursor.getColumnIndex("_id")),
              RuleCard.RuleType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
              cursor.getInt(cursor.getColumnIndex("percent")),
              cursor.getString(cursor.getColumnIndex("subdata"))
          );
      list.add(rule);
    }// while

    cursor.close();
    db.close();
    RuleManager.sortRules(list);

    return list;
  }// loadRules

  public static void saveRule(Context context, RuleCard rule) {
    RuleDatabase db = new RuleDatabase(context);
    db.insert(rule);
    db.close();
  }

  public long insert(RuleCard rule) {
    ContentValues cv = new ContentValues();
    cv.put("type", rule.getType().ordinal());
    cv.put("percent",  rule.getPercent());
    cv.put("subdata", rule.getSubData());
    // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is stored on
    // the card either way.
    long id = db.insert("rule_list", null, cv);
    rule.setId(id);
    AppUtils.logDebugObject(this, "add:" + id+ " :" + rule.getName(context));
    return id;
  }
  public RuleCard findRule(long id) {
    String condition = "_id=" + id;
    // Any match overwrites rule, so the last row wins; with no row the result is null.
    Cursor cursor = db.query("rule_list", columns, condition, null, null, null, null);

    RuleCard rule = null;
    while(cursor.moveToNext()) {
      rule = RuleManager.createRule(
        id,
        RuleCard.RuleType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
        cursor.getInt(cursor.getColumnIndex("percent")),
        cursor.getString(cursor.getColumnIndex("subdata"))
        );
    }// while
    cursor.close();
    return rule;
  }
  // データベースを閉じる
  public void close() {
    // Nulling the field makes a second close do nothing.
    if (db != null) {
      db.close();
      db = null;
    }
  }

  public void delete(RuleCard item) {
    String condition = String.format("%s=%d", "_id", item.getId());
    db.delete("rule_list",condition,null);
  }

  // データベースオープン時に初期化

  private static class RuleDatabaseHelper extends SQLiteOpenHelper {
    RuleDatabaseHelper(Context context) {
      // Database name "rule", schema version 1; onUpgrade only logs, so a version change alters no
      // table.
      super(context, "rule", null, 1);
    }

    private void createTable(SQLiteDatabase db) {
      db.execSQL(String.format("create table %s(_id integer primary key autoincrement,_count integer,type integer,percent integer,subdata text)", "rule_list"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      AppUtils.logDebugObject(this, "onUpgrade !!!!!!!!!!!!!  old/new " + oldVersion + "/" + newVersion);
    }
  }
}// RuleDatabase
