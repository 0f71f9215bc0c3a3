/*
 * Persists the garden map in SQLite: a parts table with one row per map cell and an object table
 * holding a cell's object, keyed by the cell's parts_id. Each public static operation opens its
 * own writable connection through the helper, does its reads or writes, and closes it; saving
 * wraps updates in a transaction. On first creation the helper fills the parts table from the map
 * it was given, and later schema versions add columns step by step. Loading copies rows back into
 * existing MapCell instances and rebuilds their objects.
 */
package jp.valsadex.app.gardendiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//マップの全パーツとそのオブジェクトをDBに保存・読み込みする
public class PartsDb {

	/**
	 * Positions in this array are the indices loadAllParts passes to cursor.getInt, so reordering
	 * it changes which field each column fills.
	 */
	private static final String[] partColumns = {
		"_id",//0
		"parts_id",//1
		"type",//2
		"stress",//3
		"nutrient",//4
		"bacteria",//5
		"water",//6
		"charm",//7
		"obj_exist",//8//今のカラムがオブジェクトを含んでいるときは1
		"mine",//9
		"secret",//10
		"discovery",//11
		"item_id"//12
	};
	
	
	//objectテーブルのカラム
	private static final String[] objectColumns = {
		"_id",//0
		"parts_id",
		"id",
		"pastday",
		"pasthour",
		"hpmax",
		"hp",
		"status",
		"color1",
		"color2",
		"counthour",
		"countday",
		"stress",
		"love",
		"love_param",
		"milk"

	};
	private SQLiteDatabase db = null;
	
	private static class DbHelper extends SQLiteOpenHelper {
		//onCreateで初期パーツを作るときに使うマップ
		public static GardenMap world;
		private static final String DB_NAME = "map";
		/**
		 * Raising this makes existing databases go through onUpgrade; new databases get the full
		 * schema from createTables instead.
		 */
		private static final int DB_VERSION = 5;
		
		public static DbHelper create(Context context, GardenMap mapHolder)
		{
			world = mapHolder;
			
			DbHelper item  = new DbHelper(context);

			return item;
		}

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		private void createTables(SQLiteDatabase db) {
			db.execSQL(String.format(
					"create table %s(" +
						 "_id integer primary key autoincrement," +
						 "_count integer," +
						 "parts_id integer," +
						 "type integer," +
						 "stress integer," +
						 "nutrient integer," +
						 "bacteria integer," +
						 "water integer," +
						 "charm integer," +
						 "obj_exist integer," +
						 "mine integer," +
						 "secret integer," +
						 "discovery integer," +
						 "item_id integer" +
						 ")", "parts"));
			db.execSQL(String.format(
					"create table %s(" +
						 "_id integer primary key autoincrement," +
						 "_count integer," +

						 "parts_id integer," +
						 "id integer," +
						 "pastday integer," +
						 "pasthour integer," +
						 "hpmax integer," +
						 "hp integer," +
						 "status integer," +
						 "color1 integer," +
						 "color2 integer," +
						 "counthour integer," +
						 "countday integer," +
						 "stress integer," +			
						 "love integer," +
						 "love_param integer," +
						 "milk integer" +

						 ")", "object"));
		}
		//アップグレード時のカラムの追加
		private void addColumn(SQLiteDatabase database, String tableName, String column, String valueType) {
			String sql = String.format("ALTER TABLE %s ADD %s %s;", tableName, column, valueType);
			database.execSQL(sql);
		}

		//このバージョンへの更新がアップグレードに含まれるか判定する
		private boolean isUpgradeStep(int upgradeNumber, int oldVersion, int newVersion) {
			// Runs a step when the upgrade crosses it: from version 2 to 5, steps 3, 4 and 5 run,
			// and step 2 does not because oldVersion is not below 2.
			return (oldVersion < upgradeNumber && newVersion >= upgradeNumber);
		}

		private void addLoveColumn(SQLiteDatabase database) {
			addColumn(database, "object", "love", "integer");
		}

		private void addLoveParamColumn(SQLiteDatabase database) {
			addColumn(database, "object", "love_param", "integer");
		}

		private void addItemIdColumn(SQLiteDatabase database) {
			addColumn(database, "parts", "item_id", "integer");
		}

		private void addMilkColumn(SQLiteDatabase database) {
			addColumn(database, "object", "milk", "integer");
		}

		private void populateParts(SQLiteDatabase database) {
			int width = world.getWidth();
			int height = world.getHeight();

			ContentValues values = new ContentValues();

			database.beginTransaction();
			try {
				// Inserts y outer and x inner, storing only parts_id from world.indexOf; the other
				// columns stay null until the first save.
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int tileValue = world.indexOf(x, y);
						values.clear();
						values.put("parts_id", tileValue);
						database.insert("parts", null, values);
					}
				}
				// Marks success so endTransaction commits all inserts together; if anything throws
				// before this line, endTransaction rolls the whole fill back.
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created with every column of the current version, so the onUpgrade steps
			// matter only for databases made under earlier versions.
			createTables(db);
			populateParts(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			AppUtils.logDebugObject(this, "onUpgrade !!!!!!!!!!!!!  old/new " + oldVersion + "/" + newVersion);
			// Steps run in ascending order, each adding one column, so a database several versions
			// behind gets every missing column in one call.
			if (isUpgradeStep(2, oldVersion, newVersion)) {
				addLoveColumn(db);
			}
			if (isUpgradeStep(3, oldVersion, newVersion)) {
				addLoveParamColumn(db);
			}
			if (isUpgradeStep(4, oldVersion, newVersion)) {
				addItemIdColumn(db);
			}
			if (isUpgradeStep(5, oldVersion, newVersion)) {
				addMilkColumn(db);
			}
		}
	}

	PartsDb(Context context, GardenMap mapHolder)
	{
		DbHelper dh = DbHelper.create(context, mapHolder);
		// Opening a writable database is what runs onCreate or onUpgrade when the file is missing
		// or older.
		db = dh.getWritableDatabase();
	}
	
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
	

	/**
	 * The map also goes to the helper, so a database that does not exist yet is first created and
	 * filled from it before the updates run.
	 */
	public static void saveAllParts(Context context, GardenMap mapHolder)
	{
		long logStartTime = AppUtils.currentTimeMillis();

		PartsDb partsDb = new PartsDb(context, mapHolder);
		int width = mapHolder.getWidth();
		int height = mapHolder.getHeight();
		// One transaction covers the whole map, so all cell updates commit together rather than
		// once per cell.
		partsDb.db.beginTransaction();
		try {
			for (int y=0; y<height; ++y) {
				for (int x=0; x<width; ++x) {
					MapCell part = mapHolder.cellAt(x, y);
					updatePart(partsDb.db, part);
				}
			}
			partsDb.db.setTransactionSuccessful();
		} finally {
			partsDb.db.endTransaction();
		}
		
		partsDb.close();

		// done saving all parts
		AppUtils.logSequenceTime(context, logStartTime, "savePartsAll");
	}
	
	public static void savePart(Context context, MapCell part)
	{
		// create or acquire a writable database
		PartsDb partsDb = new PartsDb(context, part.map);

		try {
			partsDb.db.beginTransaction();
			updatePart(partsDb.db, part);
			partsDb.db.setTransactionSuccessful();
		} finally {
			partsDb.db.endTransaction();
		}
		partsDb.close();
	}
	
	
	public static void deleteObject(SQLiteDatabase db, MapCell part)
	{
		//object
		//delete from テーブル名 where parts_id = 通し番号
		int tileValue = part.getTileValue();
		// Removes every object row for this cell, so the cell has no object row until insertObject
		// adds one back.
		db.delete("object", "parts_id="+tileValue, null);
	}

	
	public static void loadAllParts(Context context, GardenMap mapHolder)
	{
		long logStartTime = AppUtils.currentTimeMillis();
	
		PartsDb partsDb = new PartsDb(context, mapHolder);
		
		Cursor cursor = partsDb.db.query( "parts", partColumns, null, null, null, null, null);

		//1セクタごとに読み込ませる
		while (cursor.moveToNext()) {
			// parts_id is the map index written when the table was filled, used here to find the
			// cell this row belongs to.
			int index = cursor.getInt(1);
			MapCell part = mapHolder.cellAtIndex(index);
			// Keeps the row's _id in lastUpdate so later saves through updatePart can match on _id
			// instead of parts_id.
			part.lastUpdate = cursor.getLong(0);
			part.typeId = cursor.getInt(2);
			part.depth = cursor.getInt(3);
			part.nutrient = cursor.getInt(4);
			part.bacteria = cursor.getInt(5);
			part.water = cursor.getInt(6);
			part.light = cursor.getInt(7);
			part.searching = ( cursor.getInt(9) == 1 );
			// The secret column holds a GroundType ordinal written by updatePart, so the enum
			// order must stay the same between saves and loads.
			part.groundType = MapCell.GroundType.values()[cursor.getInt(10)];
			part.dowsing = ( cursor.getInt(11) == 1 );
			part.secretValue = cursor.getInt(12);
			part.mapObject = null;
			// Only an obj_exist of 1 creates an object; otherwise mapObject stays null from the
			// line above.
			if (cursor.getInt(8) == 1) {
				//オブジェクトがある

				part.mapObject = new MapObject();
				loadObject(partsDb.db, part);
			}
			if (AppUtils.isDebug() && part.isGroundType(MapCell.GroundType.DUNGEON))
			{
				AppUtils.logDebugRaw("loadPartsAll", "Dungeon X,Y = " + mapHolder.xOf(index) + "," + mapHolder.yOf(index));
			}
		}
		cursor.close();
		
		partsDb.close();
		
		// done loading all parts
		AppUtils.logSequenceTime(context, logStartTime, "loadPartsAll2");
	}


	private static void updatePart(SQLiteDatabase db, MapCell part) {	
		ContentValues values = new ContentValues();
		values.put("type", part.typeId);
		values.put("stress", part.depth);
		values.put("nutrient", part.nutrient);
		values.put("bacteria", part.bacteria);
		values.put("water", part.water);
		values.put("charm", part.light);
		values.put("obj_exist", (part.mapObject != null) ? 1 : 0);
		values.put("mine", (part.searching) ? 1 : 0);
		values.put("secret", part.groundType.ordinal());
		values.put("discovery", part.dowsing ? 1 : 0);
		values.put("item_id", part.secretValue);
		String whereClause;
		// A lastUpdate of -1 means no _id was stored from loading, so the row is found by
		// parts_id; otherwise it is found by the stored _id.
		if (part.lastUpdate == -1) {
			whereClause = "parts_id= " + part.getTileValue();//通し番号で探す
		}
		else {
			whereClause = "_id= " + part.lastUpdate;
		}
		db.update("parts", values, whereClause , null);
		// Delete-then-insert leaves at most one object row per cell after each save, and none when
		// mapObject is null.
		deleteObject(db, part);
		if (part.mapObject != null) {
			//オブジェクトがある
			
			insertObject(db, part);//削除してから追加し直す
		}
		
	}

	private static void insertObject(SQLiteDatabase db, MapCell part) {
		MapObject object = part.mapObject;
		ContentValues values = new ContentValues();
		
		// Links the object to its cell by parts_id, the same key deleteObject and loadObject use.
		values.put("parts_id", part.getTileValue());//通し番号で追加
		values.put("id", object.typeId);
		values.put("pastday", object.slot);
		values.put("pasthour", object.pendingCount);
		values.put("hpmax", object.maxHp);
		values.put("hp", object.hp);
		// Stored as an ordinal and read back through HealthState.values() in loadObject, so that
		// enum order must stay fixed.
		values.put("status", object.condition.ordinal());
		values.put("color1", object.geneA);
		values.put("color2", object.geneB);
		values.put("counthour", object.sickDays);
		values.put("countday", object.deadDays);
		values.put("stress", object.water);
		values.put("love", (object.watered) ? 1 : 0);		
		values.put("love_param", object.milk);		
		values.put("milk", (object.milked) ? 1 : 0);		
		
		db.insert("object", null, values);		
	}

	
	private static void loadObject(SQLiteDatabase db, MapCell part) {	
		String whereClause = "parts_id="+part.getTileValue();
		MapObject object = part.mapObject;
	
		Cursor cursor = db.query("object", objectColumns, whereClause, null, null, null, null);
		// Columns are looked up by name here, unlike loadAllParts; if several rows match, the last
		// one read wins.
		while (cursor.moveToNext()) {
			object.typeId = cursor.getInt(cursor.getColumnIndex("id"));
			object.slot = cursor.getInt(cursor.getColumnIndex("pastday"));
			object.pendingCount = cursor.getInt(cursor.getColumnIndex("pasthour"));
			object.maxHp = cursor.getInt(cursor.getColumnIndex("hpmax"));
			object.hp = cursor.getInt(cursor.getColumnIndex("hp"));
			object.condition = MapObject.HealthState.values()[cursor.getInt(cursor.getColumnIndex("status"))];
			object.geneA = cursor.getInt(cursor.getColumnIndex("color1"));
			object.geneB = cursor.getInt(cursor.getColumnIndex("color2"));
			object.sickDays = cursor.getInt(cursor.getColumnIndex("counthour"));
			object.deadDays = cursor.getInt(cursor.getColumnIndex("countday"));
			object.water = cursor.getInt(cursor.getColumnIndex("stress"));
			object.watered = cursor.getInt(cursor.getColumnIndex("love")) == 1;
			object.milk = cursor.getInt(cursor.getColumnIndex("love_param"));
			object.milked = cursor.getInt(cursor.getColumnIndex("milk")) == 1;

			// Computed only after all fields above are filled from the row.
			object.data = object.getData();
		}
		cursor.close();
	}

	
	
	
	
}
