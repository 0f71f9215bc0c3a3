/*
 * Stores game logs in an SQLite database named log, version 2. The log table holds one row per
 * finished quest record, with timestamps and party names as comma-joined text plus a memo. The
 * questlog and historylog tables share one layout for single LogEntry rows, each tied to its owner
 * through link_id. GameLog saves per-sheet entries into questlog with the sheet number as link_id.
 * insertQuestLog writes a record into log and its entries into historylog, then trims the oldest
 * records. Each instance opens a writable database when constructed and is closed with close2.
 */
package jp.valsadex.app.gardendiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LogStorage implements LogColumns, HistoryColumns {
	/**
	 * Shared monitor that GameLog holds from opening a LogStorage until close2, so saves and loads
	 * don't overlap.
	 */
	public static Object lock = new Object();

	// Hands its text on unchanged: the hidden key is not decoded here.
	public static String decodeText(String text) {
		return text;
	}
	// log
	private static final String[] logColumns = new String[] {
		_ID,
		"addtime",
		"quest",
		"chrname",
		"client_name", // v2
	};

	// history
	private static final String[] historyColumns = new String[] {
		_ID,
		"link_id",
		"quest",
		"chrname",
		"icon",
		"length",
		"floor",
		"meg",
	};

	enum TableType {
		QUEST,
		HISTORY,
		MAX
	}

	private static String getTableName(TableType type) {
		// MAX and any other value give an empty name.
		String name = "";
		switch (type) {
		case QUEST:
			name = "questlog";
			break;
		case HISTORY:
			name = "historylog";
			break;
		default:
			break;
		}
		return name;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
	    DatabaseHelper(Context context) {
	        super(context, "log", null, 2);
	    }

	    public static void createTables(SQLiteDatabase db) {
	    	String cmd;

	        // In the log table, quest and chrname are text because they hold comma-joined lists
	        // rather than single values.
	        cmd = "create table " + "log" +
	                "(_id integer primary key autoincrement, _count integer," +
	                "addtime integer," +
	                "quest text," +
	                "chrname text," +  //キャラクター名(CSVで保存するためテキストにする)
	                "client_name text" +
	                ")";
	        db.execSQL(cmd);

	        String format =
	        		"create table %s" +
	                "(_id integer primary key autoincrement, _count integer," +
	                "link_id integer," + // 元になるテーブルのidを保存
	                "quest integer," +
	                "chrname integer," +
	                "icon integer," + //LOG内のアイコン選択肢
	                "length integer," +
	                "floor integer," +
	                "meg text" +
	                ")";

	        // Both entry tables come from one format, so questlog and historylog always have the
	        // same columns.
	        db.execSQL(String.format(format, getTableName(TableType.QUEST)));
	        db.execSQL(String.format(format, getTableName(TableType.HISTORY)));
	    }
		private void addColumn(SQLiteDatabase db, String table, String col, String type) {
			String sql = String.format("ALTER TABLE %s ADD %s %s;", table, col, type);
			db.execSQL(sql);
		}

		// oldVersion < fromVersion <= newVersion のとき true
		private boolean isVersionInRange(int fromVersion, int oldVersion, int newVersion) {
			// For example, upgrading from 1 to 2 gives 1 < 2 and 2 >= 2, so the column is added;
			// reopening at version 2 skips it.
			return (oldVersion < fromVersion) && (newVersion >= fromVersion);
		}
		static final int VERSION_ADD_CLIENT_NAME = 2;

		private void upgradeToV2(SQLiteDatabase db) {
			// New installs get this column from createTables; only upgrades from version 1 need it
			// added.
			addColumn(db, "log", "client_name", "text"); // v2
		}

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        createTables(db);
	    }

	    // アプリバージョンアップで変更がある場合に処理する
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (isVersionInRange(VERSION_ADD_CLIENT_NAME, oldVersion, newVersion)) {
				upgradeToV2(db);
			}
	    }
	}
    private SQLiteDatabase database = null;
	private Context context;

    LogStorage(Context context) {
    	this.context = context.getApplicationContext();
    	DatabaseHelper helper = new DatabaseHelper(this.context);
        // Opening here runs onCreate or onUpgrade as needed, so every method after construction
        // can assume the current schema.
        database = helper.getWritableDatabase();
    }

    // データベースを削除して作り直す
    public static void resetDatabase(Context context) {
    	// Deletes the file, then opening and closing a helper recreates empty tables through
    	// onCreate.
    	context.deleteDatabase("log");
    	new DatabaseHelper(context).getWritableDatabase().close();
    }

    public void close2() {
    	// Safe to call twice; after it, the instance has no database and must not be used again.
    	if (database != null) {
        	database.close();
        	database = null;
    	}
    }

	interface TrimListener {
		void onTrimProgress(int total, int count);
	}

	/**
	 * Column names don't match their contents. quest holds the entry time, chrname the color, and
	 * length the turn. loadEntries reads them back by the same mapping, so the two methods must be
	 * changed together.
	 */
	private long insertHistoryEntry(TableType type, ContentValues values, LogEntry entry, long id) {
        values.clear();
        values.put("link_id", id);
        values.put("quest", entry.time);
        values.put("chrname", entry.color);
        values.put("icon", entry.icon);
        values.put("length", entry.turn);
        values.put("floor", entry.floor);
        values.put("meg", entry.message);
    	String tableName = getTableName(type);
    	return this.database.insert(tableName, null, values);
	}

    // logdata の件数を一定数に制限する
	public void trimLogs(int maxLogs, TrimListener listener) {
		// Records come back newest first, so the tail of the list holds the oldest ones to remove.
		ArrayList<QuestRecord> items = loadQuestLogs();
		AppUtils.logDebugObject(this, "logdata before size: " + items.size());

		if (items.size() <= maxLogs) {
			AppUtils.logDebugObject(this, "logdata size OK max:" + maxLogs);
			return;
		}

		// The listener gets the number of records to drop and how many are gone so far. For
		// example, with 13 records and a limit of 10, total is 3 and the calls report 1, 2 and 3.
		int total = items.size() - maxLogs;
		try {
			this.database.beginTransaction();

			while (items.size() > maxLogs) {
				int pos = items.size() -1;
				QuestRecord data = items.get(pos);
				String whereClause = String.format("%s=%d", _ID, data.id);
				// Each removed record also loses its historylog entries, matched by link_id,
				// inside the same transaction.
				this.database.delete("log", whereClause, null);
				// link_id = ID で処理する
				whereClause = String.format("%s=%d", "link_id", data.id);
				this.database.delete("historylog", whereClause, null);

				// 後ろ(古い）から削除
				items.remove(pos);

				if (listener != null) {
					listener.onTrimProgress(total, total + maxLogs - items.size());
				}
			}
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
		AppUtils.logDebugObject(this, "logdata after  size: " + items.size());
	}

	/**
	 * The delete runs in its own transaction before the insert transaction, so the two steps
	 * commit separately.
	 */
	public void saveEntries(ArrayList<LogEntry> entries, TableType type, long id) {
        ContentValues values = new ContentValues();
        // 上書きせずに削除してから追加
        deleteEntries(type, id);

        try {
        	this.database.beginTransaction();
			for (LogEntry entry : entries) {
				insertHistoryEntry(type, values, entry, id);
			}
			AppUtils.logDebugObject(this, "saveLog id:" + id);
        	this.database.setTransactionSuccessful();
        } finally {
        	this.database.endTransaction();
        }
	}

	public void deleteEntries(TableType type, long id) {
        try {
        	this.database.beginTransaction();
        	String clause = String.format("%s=%d", "link_id", id);
			this.database.delete(getTableName(type), clause, null);
        	this.database.setTransactionSuccessful();
        } finally {
        	this.database.endTransaction();
        }
	}

	public static String withKeyPrefix(String key) {
		return "wbXWR3eNSJ5U5b/Q2lHzcKgXXDa7sZal5qEW9WVGd/46WFD0GdT7BMx9K" + key;
	}

	/**
	 * The new record, having the latest addtime, sits at the head of the list and is therefore
	 * kept by the trim that follows, which runs after this transaction commits.
	 */
	public void insertQuestLog(QuestRecord record, int trimLimit,
																									TrimListener listener) {
		ContentValues values = new ContentValues();

		long id = -1;
        try {
        	this.database.beginTransaction();
        	values.clear();
        	//quest、chrnameはカンマ区切りでテキストデータとして保存する値なので値が長すぎないか注意すること
        	// エントリ対象のパーティの名前とクエストを保存
            long now = AppUtils.currentTimeMillis();
            values.put("addtime",    now);
            values.put("quest",      AppUtils.joinLongs(record.timestamps));
            // Names are split on commas when loaded, so a name that contains a comma comes back as
            // two names.
            values.put("chrname",    AppUtils.joinStrings(record.names, ","));
            values.put("client_name", record.memo);
            id = this.database.insert("log", null, values);

         	for (LogEntry entry : record.history) {
         		// The history entries reuse the new log row's id as link_id, tying them to this
         		// record for loadEntries and trimLogs.
         		insertHistoryEntry(TableType.HISTORY, values, entry, id);
         	}
            AppUtils.logDebugObject(this, "addLog id:" + id);
        	this.database.setTransactionSuccessful();
        } finally {
        	this.database.endTransaction();
        }
        trimLogs(trimLimit, listener);
	}

	/**
	 * Each record rebuilds its quest from the stored timestamps. Party members are recreated with
	 * names only, and history is left null; load it with loadEntries(HISTORY, id).
	 */
	public ArrayList<QuestRecord> loadQuestLogs() {
		ArrayList<QuestRecord> entries = new ArrayList<QuestRecord>();
		String orderBy = "addtime desc";
		Cursor c = this.database.query("log", LogStorage.logColumns, null, null,
		                                                                             null, null, orderBy);
		AppUtils.logDebugObject(this, "loadListHistory size:" + c.getCount());
		while (c.moveToNext()) {
			QuestRecord data = new QuestRecord();

			data.id = AppUtils.parseLong(c.getString(c.getColumnIndex(_ID)));
			data.timestamps = AppUtils.parseLongList(c.getString(c.getColumnIndex("quest")));
			data.names = AppUtils.splitToList(c.getString(c.getColumnIndex("chrname")), ",");
			data.memo = c.getString(c.getColumnIndex("client_name")); // v2

            data.quest = QuestManager.fromValues(context, data.timestamps);
            for (int i = 0; i < data.names.size(); i++) {
                PartyMember info = new PartyMember();
                info.name = data.names.get(i);
                data.characters.add(info);
            }
            data.quest.partyMembers = data.characters;
            data.quest.clientName = data.memo;
            data.history = null;
			entries.add(data);
		}
		c.close();
		return entries;
	}

	/**
	 * Returns an empty list when no row has this link_id. The query gives no ORDER BY, so the row
	 * order is whatever SQLite returns.
	 */
	public ArrayList<LogEntry> loadEntries(TableType type, long id) {
        String clause = String.format("%s=%d", "link_id", id);
        Cursor c = this.database.query(getTableName(type), LogStorage.historyColumns, clause, null, null, null, null);
		AppUtils.logDebugObject(this, "loadListHistory size:" + c.getCount());
		ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
		while (c.moveToNext()) {
			LogEntry log = new LogEntry(
					AppUtils.parseLong(c.getString(c.getColumnIndex("quest"))),
					c.getString(c.getColumnIndex("meg")),
					AppUtils.parseInt(c.getString(c.getColumnIndex("chrname"))),
					AppUtils.parseInt(c.getString(c.getColumnIndex("icon"))),
					AppUtils.parseInt(c.getString(c.getColumnIndex("floor"))),
					AppUtils.parseLong(c.getString(c.getColumnIndex("length"))));
			entries.add(log);
		}
		c.close();

		return entries;
	}
};
