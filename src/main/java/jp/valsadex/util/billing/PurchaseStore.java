/*
 * Keeps purchase data in a local SQLite database with three tables. history has one row per order
 * ID, purchased has a per-product count derived from history, and tempitem holds orders cached
 * while no listener was registered. Each instance opens a writable database in its constructor,
 * and close releases it. recordAndCount writes the history row first and then recounts the product
 * from history, so its purchased row then matches that product's history. Cached items are read
 * back with getTempItems and deleted together by clearTempItems.
 */
package jp.valsadex.util.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.valsadex.app.gardendiary.AppUtils;
import jp.valsadex.util.billing.BillingTypes.PurchaseState;

public class PurchaseStore {
	/**
	 * Order matters: recordAndCount reads state by column index 2.
	 */
	private static final String[] historyColumns = new String[] {"_id",
	    "productId", "state", "purchaseTime", "developerPayload"};
	private static final String[] purchasedColumns = new String[] {"_id",
	    "quantity"};

	private static final String[] tempItemColumns = new String[] {"_id",
	    "productId", "time"};
	private SQLiteDatabase database;
	private DatabaseHelper helper;

	private class DatabaseHelper extends SQLiteOpenHelper {
		final static int VERSION = 5;

		public DatabaseHelper(Context context) {
			super(context, "item2", null, VERSION);
		}

		private void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE history(_id TEXT PRIMARY KEY, "
			    + "state INTEGER, productId TEXT, developerPayload TEXT, "
			    + "purchaseTime INTEGER)");
			db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, "
			    + "quantity INTEGER)");
			db.execSQL("CREATE TABLE tempitem(_id TEXT PRIMARY KEY, "
			    + "productId TEXT, time INTEGER)");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade from any other version drops all three tables and recreates them, so data
			// stored under an older schema is lost.
			if (oldVersion != VERSION) {
				db.execSQL("DROP TABLE IF EXISTS history");
				db.execSQL("DROP TABLE IF EXISTS purchased");
				db.execSQL("DROP TABLE IF EXISTS tempitem");
				createTables(db);
			}
		}
	}

	public PurchaseStore(Context context) {
		helper = new DatabaseHelper(context);
		// Opening here makes an open failure throw from the constructor.
		database = helper.getWritableDatabase();
	}

	/**
	 * A count of 0 deletes the row. Otherwise replace inserts the row or overwrites it, keyed by
	 * product ID.
	 */
	private void setPurchasedQuantity(String productId, int quantity) {
		if (quantity == 0) {
			database.delete("purchased", "_id=?", new String[] {productId});
			return;
		}

		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("quantity", quantity);
		database.replace("purchased", null, values);
	}

	private void insertHistory(String orderId, String productId,
	    PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		// replace is keyed on order ID. A later notice for the same order, such as PURCHASED then
		// REFUNDED, overwrites its state instead of adding a row, so each order counts at most
		// once.
		database.replace("history", null, values);
	}

	/**
	 * オーダーIDに対応するデータを記録し、指定の商品が何回購入されているか計算して登録する。
	 * 
	 * @param orderId
	 *          オーダーID
	 * @param productId
	 *          商品ID
	 * @param state
	 *          購入状態
	 * @param purchaseTime
	 *          購入時間
	 * @param developerPayload
	 *          開発者ペイロード
	 * @return 購買数
	 */
	public int recordAndCount(String orderId, String productId,
	    PurchaseState state, long purchaseTime, String developerPayload) {
		synchronized (this) {
			insertHistory(orderId, productId, state, purchaseTime,
			    developerPayload);

			// その商品の取引の合計を記録する
			int purchased = 0;
			{
				Cursor cursor = database.query("history", PurchaseStore.historyColumns,
				    "productId=?", new String[] {productId}, null, null, null, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							PurchaseState historyState = PurchaseState.fromOrdinal(cursor
							    .getInt(2));
							// REFUNDED counts like PURCHASED, and only CANCELED is excluded, which
							// includes unknown ordinals. For one product, orders in states
							// PURCHASED, REFUNDED and CANCELED give 2.
							if (historyState == PurchaseState.PURCHASED
							    || historyState == PurchaseState.REFUNDED) {
								purchased++;
							}
						}
						// Runs only when the query returned a cursor. With a null cursor the
						// method returns 0 and leaves the purchased table untouched.
						setPurchasedQuantity(productId, purchased);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			return purchased;
		}
	}

	public void close() {
		helper.close();
	}

	/**
	 * Keyed by order ID: a repeat call for an order already stored returns early, so the first
	 * cache time is kept.
	 */
	public synchronized void addTempItem(String orderId, String productId) {
		// 重複チェック
		{
			Cursor cursor = database.query("tempitem", PurchaseStore.tempItemColumns,
			    "_id=?", new String[] {orderId}, null, null, null);
			boolean win = (cursor.getCount() > 0);
			cursor.close();

			// 重複して登録しない
			if (win)
				return;
		}

		// 登録
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", productId);
		// Stores the time the item was cached, not the purchase time.
		values.put("time", AppUtils.currentTimeMillis());
		database.insert("tempitem", null, values);
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public class PendingItem {
		String productId;
		long time;

		public String getProductId() {
			return productId;
		}

		public long getTime() {
			return time;
		}
	}

	/**
	 * Gives an empty list when nothing is cached. Items carry only product ID and cache time, not
	 * the order ID.
	 */
	public ArrayList<PendingItem> getTempItems() {
		Cursor cursor = database.query("tempitem", PurchaseStore.tempItemColumns,
		    null, null, null, null, null);
		ArrayList<PendingItem> items = new ArrayList<PendingItem>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					PendingItem item = new PendingItem();
					item.productId = cursor.getString(cursor.getColumnIndex("productId"));
					item.time = cursor.getLong(cursor.getColumnIndex("time"));
					items.add(item);
				}
			} finally {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Removes every cached item at once, whatever its product.
	 */
	public void clearTempItems() {
		database.delete("tempitem", null, null);
	}
}
