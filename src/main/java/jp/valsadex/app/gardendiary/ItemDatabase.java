/*
 * Persists garden items in an SQLite database, keeping three tables per item category: an item
 * table, a slot table and a slot-data table, all named after the category's ordinal. The static
 * entry points open a fresh ItemDatabase under the shared lock, run one batch inside a transaction
 * and close it, while the instance methods use the connection the instance already holds. Items
 * are grouped by a link_id, and each item row's _id is copied into the item's lastUsedTime, which
 * later updates match on and which serves as item_id in the slot tables. DatabaseHelper creates
 * the full schema at version 9 and brings older files up to it one version step at a time.
 */
package jp.valsadex.app.gardendiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class ItemDatabase implements BaseColumns {

    /**
     * Each constant's ordinal becomes the suffix of its three table names, so inserting or
     * reordering constants would point categories at other tables. MAX has no tables and is
     * skipped wherever tables are created or altered.
     */
    enum ItemCategory {
        QUEST_INFO,
        CHARACTER,
        STATUS,
        MONSTER,
        PRESENT,
        MAX
    }

    /**
     * Process-wide monitor held by every static entry point and by loadItems, loadItem and
     * replaceItems, so only one of those batches works on the database at a time; it also serves
     * as the tag object for the timing log in deleteItems.
     */
    private static Object lock = new Object();

    /**
     * Opens the database file "item" at schema version 9, which drives onCreate for new files and
     * onUpgrade for older ones.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "item", null, 9);
        }

        /**
         * True when the upgrade crosses targetVersion. For example, old 3 and new 9 gives true for
         * targets 4 through 9 and false for 2 and 3, whose columns are already present.
         */
        private boolean isUpgradeStep(int targetVersion, int oldVersion, int newVersion) {
            return oldVersion < targetVersion && newVersion >= targetVersion;
        }

        private void alterAddColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
            db.execSQL(String.format("ALTER TABLE %s ADD %s %s;", tableName, columnName, columnType));
        }

        /**
         * Creates the item, slot and slot-data tables for one category. The item table already has
         * every column that later upgrade steps add, so freshly created tables match upgraded
         * ones. Slot rows point to their item through item_id, which holds the item row's _id.
         */
        private void createTables(SQLiteDatabase db, ItemCategory type) {
            db.execSQL(String.format("create table %s(" +
                    "_id integer primary key autoincrement, _count integer,"
                            + "link_id integer,"
                            + "unique_id integer,"
                            + "id integer,"
                            + "crystal_type integer,"
                            + "plus integer,"
                            + "color integer,"
                            + "flag_equip integer,"
                            + "flag_cursed integer,"
                            + "flag_identified integer,"
                            + "dungeon_id integer,"
                            + "dungeon_floor integer,"
                            + "name_id integer,"
                            + "count_use integer,"
                            + "punch_damage integer,"
                            + "name text,"
                            + "flag_magic integer,"
                            + "treasure_id integer,"
                            + "color2 integer,"
                            + "random_seed integer,"
                            + "max integer"
                               + ")"
                               , itemTableName(type)));
            db.execSQL(String.format("create table %s(_id integer primary key autoincrement, _count integer," +
                    "item_id integer," +
                    "num integer," +
                    "max integer," +
                    "max_expand integer," +
                    "plus_num integer," +
                    "plus_max integer" +
                                       ")"
                               , slotTableName(type)));
            db.execSQL(String.format("create table %s(_id integer primary key autoincrement, _count integer," +
                    "item_id integer," +
                    "type integer," +
                    "power integer" +
                                       ")"
                               , slotDataTableName(type)));
        }

        private void addCountUseColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                // PRESENT tables are first created at step 5 with this column already in the
                // schema, so only the categories before PRESENT are altered here. Altering PRESENT
                // would add a duplicate column.
                if (type.ordinal() < ItemCategory.PRESENT.ordinal()) {
                    alterAddColumn(db, itemTableName(type), "count_use", "integer");
                }
            }
        }

        private void addPunchDamageColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type.ordinal() < ItemCategory.PRESENT.ordinal()) {
                    alterAddColumn(db, itemTableName(type), "punch_damage", "integer");
                }
            }
        }

        private void addPresentTables(SQLiteDatabase db) {
            createTables(db, ItemCategory.PRESENT);
        }

        private void addNameColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type.ordinal() < ItemCategory.PRESENT.ordinal()) {
                    alterAddColumn(db, itemTableName(type), "name", "text");
                }
            }
        }

        private void addFlagMagicColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                // PRESENT tables exist from step 6 on, but if step 5 ran in this same upgrade they
                // already hold the column. That is why a failing ALTER is caught and the loop
                // moves on to the remaining categories.
                if (type != ItemCategory.MAX) {
                    try {
                        alterAddColumn(db, itemTableName(type), "flag_magic", "integer");
                    } catch (SQLiteException e) {
                        if (AppUtils.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private void addTreasureIdColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type != ItemCategory.MAX) {
                    try {
                        alterAddColumn(db, itemTableName(type), "treasure_id", "integer");
                    } catch (SQLiteException e) {
                        if (AppUtils.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private void addColor2Column(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type != ItemCategory.MAX) {
                    try {
                        alterAddColumn(db, itemTableName(type), "color2", "integer");
                    } catch (SQLiteException e) {
                        if (AppUtils.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private void addRandomSeedColumn(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type != ItemCategory.MAX) {
                    try {
                        alterAddColumn(db, itemTableName(type), "random_seed", "integer");
                    } catch (SQLiteException e) {
                        if (AppUtils.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Creates tables for every category except the MAX sentinel.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (ItemCategory type : ItemCategory.values()) {
                if (type != ItemCategory.MAX) {
                    createTables(db, type);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppUtils.logDebugObject(this, "onUpgrade !!!!!!!!!!!!!  old/new " + oldVersion + "/" + newVersion);
            if (isUpgradeStep(2, oldVersion, newVersion)) {
                addCountUseColumn(db);
            }
            if (isUpgradeStep(3, oldVersion, newVersion)) {
                addPunchDamageColumn(db);
            }
            if (isUpgradeStep(4, oldVersion, newVersion)) {
                addNameColumn(db);
            }
            if (isUpgradeStep(5, oldVersion, newVersion)) {
                addPresentTables(db);
            }
            if (isUpgradeStep(6, oldVersion, newVersion)) {
                addFlagMagicColumn(db);
            }
            if (isUpgradeStep(7, oldVersion, newVersion)) {
                addTreasureIdColumn(db);
            }
            if (isUpgradeStep(8, oldVersion, newVersion)) {
                addColor2Column(db);
            }
            if (isUpgradeStep(9, oldVersion, newVersion)) {
                addRandomSeedColumn(db);
            }
        }
    }

    /**
     * Projection used by deleteWhere, which only needs each matching row's _id to clear its slots.
     */
    private static final String[] summaryColumns = {
            _ID,
            "link_id",
            "unique_id"
    };

    private static final String uniqueSelection = String.format("%s=? and %s=?", "link_id", "unique_id");

    /**
     * Projection read by loadItems and loadItem; it must list every column those methods look up
     * with getColumnIndex.
     */
    private static final String[] itemColumns = {
            _ID,
            "link_id",
            "unique_id",
            "id",
            "crystal_type",
            "plus",
            "color",
            "flag_equip",
            "flag_cursed",
            "flag_identified",
            "dungeon_id",
            "dungeon_floor",
            "name_id",
            "count_use",
            "punch_damage",
            "name",
            "flag_magic",
            "treasure_id",
            "color2",
            "random_seed"
    };

    /**
     * Projection read by loadSlot for the single per-item slot header row.
     */
    private static final String[] slotColumns = {
            _ID,
            "max",
            "max_expand",
            "plus_num",
            "plus_max"
    };

    private static final String[] slotDataColumns = {
            _ID,
            "type",
            "power",
    };

    /**
     * Open connection, or null after close() or when every open attempt in the constructor failed.
     */
    private SQLiteDatabase db = null;

    /**
     * Tries up to 10 times to open a writable database, sleeping 500 ms after each failure, so the
     * worst case waits about 5 seconds. If every attempt fails, db stays null.
     */
    ItemDatabase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        int retry = 0;
        do {
            try {
                db = helper.getWritableDatabase();
            } catch (Exception e) {
                if (AppUtils.isDebug()) e.printStackTrace();
                try {
                    AppUtils.logDebugObject(this, "DB is locked!!!!!!!!!!!!!!????????????? : " + (retry + 1));
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    // nop
                }
            }
            // Counts successful attempts as well; the loop still ends at once on success because
            // db is no longer null.
            retry++;
        } while (db == null && retry < 10);
    }

    /**
     * Returns dbID unchanged. Every row id passes through it before the slot tables are read or
     * cleared.
     */
    public static long resolveId(ItemCategory type, long dbID) {
        return dbID;
    }

    /**
     * Clears and refills one ContentValues so a whole batch reuses a single instance. Several
     * fields go to differently named columns, for example seed to color, power to count_use,
     * slotDamage to punch_damage, effectMask to flag_magic and timestamp to random_seed. _id is
     * never put, so inserts get a new autoincrement id and updates keep the existing one. The read
     * side in loadItems and loadItem must mirror this mapping.
     */
    private static ContentValues fillValues(ContentValues values, int linkID, GardenItem item) {
        values.clear();
        values.put("link_id", linkID);
        values.put("unique_id", item.slotIndex);
        values.put("id", item.itemIdOrdinal);
        values.put("crystal_type", item.effect.ordinal());
        values.put("plus", item.plus);
        values.put("color", item.seed);
        values.put("color2", item.seed2);
        values.put("flag_equip", item.boosted ? 1 : 0);
        values.put("flag_cursed", item.cursed);
        values.put("flag_identified", item.identified);
        values.put("dungeon_id", item.dungeonId);
        values.put("dungeon_floor", item.dungeonFloor);
        values.put("name_id", item.nameId);
        values.put("count_use", item.power);
        values.put("punch_damage", item.slotDamage);
        values.put("name", item.name);
        values.put("flag_magic", item.effectMask);
        values.put("treasure_id", item.treasureId);
        values.put("random_seed", item.timestamp);

        return values;
    }

    /**
     * Removes every item of the category stored under linkId, together with their slot rows, using
     * a short-lived instance under the lock.
     */
    public static void deleteByLinkId(Context context, ItemCategory type, int linkId) {
        synchronized (lock) {
            ItemDatabase db = new ItemDatabase(context);
            String selection = "link_id=?";
            String[] args = {
                    String.valueOf(linkId),
            };

            db.deleteWhere(type, linkId, selection, args);
            db.close();
        }
    }

    /**
     * Wraps a single row id in a list for deleteItems.
     */
    public static void deleteItem(Context context, ItemCategory category, long dbID) {
        ArrayList<Long> itemList = new ArrayList<>();
        itemList.add(dbID);
        deleteItems(context, category, itemList);
    }

    /**
     * Returns before opening the database when the type is null or the list is empty. Otherwise it
     * deletes each id's slot rows and then its item row, all in one transaction, so an exception
     * rolls back the whole batch.
     */
    public static void deleteItems(Context context, ItemCategory type, ArrayList<Long> dbIDs) {
        if (type == null) {
            AppUtils.logDebugRaw("ItemDB:deleteItemList", "type is null *****************************************");
            return;
        }
        if (dbIDs.size() == 0) {
            return;
        }

        // Start time for the elapsed-time log written after the lock is released.
        long st = AppUtils.currentTimeMillis();
        synchronized (lock) {
            ItemDatabase db = new ItemDatabase(context);
            SQLiteDatabase sqlDB = db.db;
            String itemTable = itemTableName(type);
            String slotTable = slotTableName(type);
            String slotDataTable = slotDataTableName(type);

            try {
                sqlDB.beginTransaction();
                for (long dbID : dbIDs) {
                    dbID = resolveId(type, dbID);
                    db.deleteSlots(type, dbID);
                    final String selection = _ID + " = ?";
                    final String[] args = {
                            String.valueOf(dbID),
                    };
                    int ret = sqlDB.delete(itemTable, selection, args);
                    AppUtils.logDebugRaw("delete item", "selection:" + selection + " ret:" + ret);
                }
                sqlDB.setTransactionSuccessful();
            } finally {
                sqlDB.endTransaction();
            }

            db.close();
        }
        AppUtils.logSequenceTime(lock, st, "deleteItemList");
    }

    /**
     * Always inserts new rows under linkID; it never looks for existing ones, so saving the same
     * items twice stores them twice. Each item's lastUsedTime is overwritten with its new row id.
     */
    public static void saveItems(Context context, ItemCategory category, ArrayList<GardenItem> items, int linkID) {
        if (category == null) {
            AppUtils.logDebugRaw("ItemDB:addData", "type is null *****************************************");
            return;
        }
        synchronized (lock) {
            ItemDatabase database = new ItemDatabase(context);
            database.insertItems(category, items, linkID);
            database.close();
        }
    }

    /**
     * Despite the name, this updates an existing row by lastUsedTime rather than inserting.
     * Through updateItems it also sets that row's link_id to 0.
     */
    public static void saveItem(Context context, ItemCategory category, GardenItem item) {
        ArrayList<GardenItem> list = new ArrayList<>();
        list.add(item);
        updateItems(context, category, list);
    }

    /**
     * Inserts the item as a new row under questID as its link_id.
     */
    public static void saveItemToLink(Context context, ItemCategory kind, GardenItem item, int questID) {
        ArrayList<GardenItem> list = new ArrayList<>();
        list.add(item);
        saveItems(context, kind, list, questID);
    }

    /**
     * SQLiteDatabase を指定してダンプ, デバッグオプション用.
     *
     * @param db      SQLiteDatabase
     * @param tblName テーブル名
     */
    static public void dumpTable(SQLiteDatabase db, String tblName) {
        // Does nothing outside debug builds. It logs the column names once, then each row with its
        // values separated by spaces.
        if (AppUtils.isDebug()) {
            AppUtils.logDebugRaw("putDBTable", tblName + "------------------------------: ");
            Cursor c = db.rawQuery("select * from " + tblName, null);
            String[] cname = c.getColumnNames();
            String str = "";
            int size = cname.length;
            for (int i = 0; i < size; i++) {
                str = str + cname[i] + " ";
            }
            AppUtils.logDebugRaw("HEAD", str);
            while (c.moveToNext()) {
                str = "";
                for (int i = 0; i < c.getColumnCount(); i++) {
                    str = str + c.getString(i) + " ";
                }
                AppUtils.logDebugRaw("DATA", str);
            }
            c.close();
        }
    }

    /**
     * Caller must hold an open instance. SQLiteDatabase.insert returns the new row id, or -1 on
     * error, and that value is stored in lastUsedTime and used as item_id for the item's slots.
     * Everything runs in one transaction, so a thrown exception leaves none of the batch inserted.
     */
    private void insertItems(ItemCategory type, ArrayList<GardenItem> items, int linkID) {
        int size = items.size();
        AppUtils.logDebugObject(this, "saveItem size " + type.toString() + ":" + linkID + " size:" + size);
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            for (int i = 0; i < size; i++) {
                GardenItem item = items.get(i);
                values = fillValues(values, linkID, item);
                long ret = db.insert(itemTableName(type), null, values);
                item.lastUsedTime = ret;
                // Only equipment that carries a DungeonEntity gets slot rows; other items are
                // stored as a single item row.
                if (item.info.isEquipment() && item.wear != null) {
                    saveSlot(item.wear, type, ret);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passes link id 0, so every updated row ends up with link_id 0 whatever it had before.
     */
    public static void updateItems(Context context, ItemCategory type, ArrayList<GardenItem> items) {
        updateItemsToLink(context, type, items, 0);
    }

    /**
     * Matches each item to its row by lastUsedTime and rewrites every mapped column, including
     * link_id, which is set to linkID. A null type only logs each item's name and writes nothing.
     * An item whose lastUsedTime matches no row leaves the item table unchanged; the update count
     * in the log is then 0.
     */
    public static void updateItemsToLink(Context context, ItemCategory type, ArrayList<GardenItem> items, int linkID) {
        if (type == null) {
            for (GardenItem gardenItem : items) {
                if (gardenItem != null) {
                    AppUtils.logDebugRaw("ItemDB:updateData", gardenItem.getName() + " : type is null *****************************************");
                } else {
                    AppUtils.logDebugRaw("ItemDB:updateData", "????? : type is null *****************************************");
                }
            }
            return;
        }
        synchronized (lock) {
            ItemDatabase database = new ItemDatabase(context);

            SQLiteDatabase db = database.db;
            int size = items.size();
            AppUtils.logDebugObject(database, "saveItem size " + type.toString() + ":" + linkID + " size:" + size);

            ContentValues values = new ContentValues();
            try {
                db.beginTransaction();
                for (int i = 0; i < size; i++) {
                    GardenItem item = items.get(i);
                    final String selection = _ID + " = ?";
                    final String[] args = {
                            String.valueOf(item.lastUsedTime),
                    };
                    values = fillValues(values, linkID, item);
                    int ret = db.update(itemTableName(type), values, selection, args);

                    AppUtils.logDebugRaw("update item", "selection:" + item.getName() + " ret:" + ret);
                    if (item.info.isEquipment() && item.wear != null) {
                        // saveSlot first clears the old slot rows for this id, so repeated saves
                        // replace the slots instead of adding to them.
                        database.saveSlot(item.wear, type, item.lastUsedTime);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            database.close();
        }
    }

    /**
     * Clears both slot tables for one item row. Callers run it before deleting the item row or
     * before writing new slots.
     */
    private void deleteSlots(ItemCategory type, long dbID) {
        final String[] args = new String[]{String.valueOf(dbID)};
        db.delete(slotTableName(type), "item_id = ?", args);
        db.delete(slotDataTableName(type), "item_id = ?", args);
    }

    /**
     * Table names are the prefix plus the ordinal, for example STATUS (ordinal 2) gives item2,
     * slot2 and slotdata2.
     */
    private static String itemTableName(ItemCategory type) {
        return "item" + type.ordinal();
    }

    private static String slotTableName(ItemCategory type) {
        return "slot" + type.ordinal();
    }

    private static String slotDataTableName(ItemCategory type) {
        return "slotdata" + type.ordinal();
    }

    /**
     * Safe to call more than once; later calls see null and do nothing.
     */
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Replaces the contents of list with every row stored under linkID, so the caller must pass an
     * open instance. Equipment gets its DungeonEntity and slots from loadSlot. Items stored with
     * unique_id -1 get a fresh slotIndex only in memory, because nothing is written back here. For
     * STATUS, each equipment's inventory is then bound to its item.
     */
    public void loadItems(Context context, ItemList list, ItemCategory type, int linkID) {
        synchronized (lock) {
            list.items.clear();

            ArrayList<GardenItem> uniqueIdItems = new ArrayList<>();
            ArrayList<ItemInfo> items = ItemManager.getInstance(context).items;
            final String selection = "link_id=?";
            final String[] args = {
                    String.valueOf(linkID),
            };
            Cursor c = db.query(itemTableName(type), itemColumns, selection, args, null, null, null);
            while (c.moveToNext()) {
                GardenItem item = new GardenItem();
                item.slotIndex = c.getInt(c.getColumnIndex("unique_id"));
                item.itemIdOrdinal = c.getInt(c.getColumnIndex("id"));
                // crystal_type holds a StatusEffect ordinal, so a stored value outside the enum's
                // range throws, and reordering StatusEffect changes what old rows load as.
                item.effect = GardenItem.StatusEffect.values()[c.getInt(c.getColumnIndex("crystal_type"))];
                item.plus = c.getInt(c.getColumnIndex("plus"));
                item.seed = c.getInt(c.getColumnIndex("color"));
                item.seed2 = c.getInt(c.getColumnIndex("color2"));
                // Only a stored 1 reads as true; 0, NULL-as-0 or any other value reads as false.
                item.boosted = c.getInt(c.getColumnIndex("flag_equip")) == 1;
                item.cursed = c.getInt(c.getColumnIndex("flag_cursed")) == 1;
                item.identified = c.getInt(c.getColumnIndex("flag_identified")) == 1;
                item.dungeonId = c.getInt(c.getColumnIndex("dungeon_id"));
                item.dungeonFloor = c.getInt(c.getColumnIndex("dungeon_floor"));
                item.nameId = c.getInt(c.getColumnIndex("name_id"));
                item.power = c.getInt(c.getColumnIndex("count_use"));
                item.slotDamage = c.getInt(c.getColumnIndex("punch_damage"));
                item.name = c.getString(c.getColumnIndex("name"));
                item.effectMask = c.getInt(c.getColumnIndex("flag_magic"));
                item.treasureId = c.getInt(c.getColumnIndex("treasure_id"));
                item.timestamp = c.getLong(c.getColumnIndex("random_seed"));
                // The row _id is read as an int into lastUsedTime, the key that updates and slot
                // lookups use.
                item.lastUsedTime = c.getInt(c.getColumnIndex(_ID));
                // Normalises a missing name to an empty string so callers never see null.
                if (item.name == null) {
                    item.name = "";
                }
                // id holds an index into ItemManager's item list, so it must stay within that
                // list's bounds.
                item.info = items.get(item.itemIdOrdinal);

                if (item.info.isEquipment()) {
                    item.wear = new DungeonEntity();
                    loadSlot(item.wear, type, item.lastUsedTime);
                }

                list.addItem(item);
                // -1 marks an item without a unique id; it is collected and fixed after the loop.
                if (item.slotIndex == -1) {
                    uniqueIdItems.add(item);
                }
            }

            c.close();

            // uniqueIdがセットされてないアイテムはユニークIDを作成して再セットする。
            for (GardenItem item : uniqueIdItems) {
                // Runs after every row has been added, so findFreeId can see the ids already in
                // use and avoid reusing them.
                item.slotIndex = list.findFreeId();
            }

            // Bind the slot data of each equipment item in the status list back to its item
            if (type == ItemCategory.STATUS) {
                for (GardenItem item : list.items) {
                    if (item.info.isEquipment()) {
                        item.wear.inventory.bindItem(item, list);
                    }
                }
            }
        }
    }

    /**
     * First removes this link's item rows and their slots, then removes slot rows of the category
     * whose item row no longer exists. Slot rows of other links' items are kept.
     */
    public void replaceItems(ArrayList<GardenItem> items, ItemCategory type, int linkID) {
        // The delete, the orphan sweep and the insert run as separate steps: deleteWhere and
        // insertItems each commit their own transaction, and the sweep runs between them.
        synchronized (lock) {
            AppUtils.logDebugObject(this, "saveItem size " + type.toString() + ":" + linkID + " size:" + items.size());
            // 同じリンクIDのものは消す
            final String selection = "link_id=?";
            final String[] args = {
                    String.valueOf(linkID),
            };
            deleteWhere(type, linkID, selection, args);
            // Removes slot rows whose item_id has no item row in this category's table, whatever
            // link that item had.
            db.delete(slotTableName(type), "item_id not in (select _id from " + itemTableName(type) + ")", null);
            db.delete(slotDataTableName(type), "item_id not in (select _id from " + itemTableName(type) + ")", null);
            insertItems(type, items, linkID);
        }
    }

    /**
     * Writes one header row, holding the inventory's count as num, its max and expand sizes, state
     * as plus_num and depth as plus_max. It then writes one slot-data row per crystal slot,
     * holding the stone id in type. It joins any transaction the caller has open. loadSlot reads
     * the same columns back, except num.
     */
    public void saveSlot(DungeonEntity entity, ItemCategory type, long dbID) {
        deleteSlots(type, dbID);
        int power = entity.inventory.count();
        ContentValues values = new ContentValues();
        values.put("item_id", dbID);
        values.put("num", power);
        values.put("max", entity.inventory.getMaxSlotNum());
        values.put("plus_num", entity.state);
        values.put("plus_max", entity.depth);
        values.put("max_expand", entity.inventory.getMaxSlotExpandNum());
        db.insert(slotTableName(type), null, values);

        ArrayList<CrystalSlot> slots = entity.inventory.getSlots();
        for (CrystalSlot slot : slots) {
            values.clear();
            values.put("item_id", dbID);
            values.put("type", slot.getStoneId());
            db.insert(slotDataTableName(type), null, values);
        }
    }

    /**
     * Debug dump of all three tables of a category; dumpTable does nothing outside debug builds.
     */
    public void dumpItemTables(ItemCategory type) {
        dumpTable(db, itemTableName(type));
        dumpTable(db, slotTableName(type));
        dumpTable(db, slotDataTableName(type));
    }

    /**
     * Uses selection and args to find the item rows to remove, deletes their slot rows first and
     * then the rows themselves, all in one transaction. linkId only appears in the log line.
     */
    public void deleteWhere(ItemCategory type, int linkId, String selection, String[] args) {
        String itemTable = itemTableName(type);
        try {
            db.beginTransaction();
            Cursor c = db.query(itemTable, summaryColumns, selection, args, null, null, null);
            AppUtils.logDebugRaw("deleteItem", type.toString() + linkId + " " + selection + " size=" + c.getCount());
            while (c.moveToNext()) {
                long dbID = c.getLong(c.getColumnIndex(_ID));
                dbID = resolveId(type, dbID);
                deleteSlots(type, dbID);
            }
            c.close();
            db.delete(itemTable, selection, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads the single row with this _id and returns a list of zero or one item. Fields map as in
     * loadItems, but a unique_id of -1 is only logged here and never reassigned.
     */
    public ArrayList<GardenItem> loadItem(Context context, ItemCategory kind, long dbID) {
        ArrayList<GardenItem> ret = new ArrayList<>();

        synchronized (lock) {
            ArrayList<ItemInfo> items = ItemManager.getInstance(context).items;
            final String selection = _ID + " = ?";
            final String[] args = {
                    String.valueOf(dbID),
            };
            Cursor c = db.query(itemTableName(kind), itemColumns, selection, args, null, null, null);
            while (c.moveToNext()) {
                GardenItem item = new GardenItem();
                item.slotIndex = c.getInt(c.getColumnIndex("unique_id"));
                item.itemIdOrdinal = c.getInt(c.getColumnIndex("id"));
                item.effect = GardenItem.StatusEffect.values()[c.getInt(c.getColumnIndex("crystal_type"))];
                item.plus = c.getInt(c.getColumnIndex("plus"));
                item.seed = c.getInt(c.getColumnIndex("color"));
                item.seed2 = c.getInt(c.getColumnIndex("color2"));
                item.boosted = c.getInt(c.getColumnIndex("flag_equip")) == 1;
                item.cursed = c.getInt(c.getColumnIndex("flag_cursed")) == 1;
                item.identified = c.getInt(c.getColumnIndex("flag_identified")) == 1;
                item.dungeonId = c.getInt(c.getColumnIndex("dungeon_id"));
                item.dungeonFloor = c.getInt(c.getColumnIndex("dungeon_floor"));
                item.nameId = c.getInt(c.getColumnIndex("name_id"));
                item.power = c.getInt(c.getColumnIndex("count_use"));
                item.slotDamage = c.getInt(c.getColumnIndex("punch_damage"));
                item.name = c.getString(c.getColumnIndex("name"));
                item.effectMask = c.getInt(c.getColumnIndex("flag_magic"));
                item.treasureId = c.getInt(c.getColumnIndex("treasure_id"));
                item.timestamp = c.getLong(c.getColumnIndex("random_seed"));
                item.lastUsedTime = c.getInt(c.getColumnIndex(_ID));
                if (item.name == null) {
                    item.name = "";
                }
                item.info = items.get(item.itemIdOrdinal);

                if (item.info.isEquipment()) {
                    item.wear = new DungeonEntity();
                    loadSlot(item.wear, kind, item.lastUsedTime);
                }

                ret.add(item);
                if (item.slotIndex == -1) {
                    AppUtils.logDebugObject(this, "loadItemByDBID: invalid unique id! :: DBID = " + item.lastUsedTime + " ITEM=" + item.getName());
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * If several header rows share the item id, each overwrites the previous values, so the last
     * one returned wins. With no header row, the inventory limits and the state and depth fields
     * keep the values they already had.
     */
    public void loadSlot(DungeonEntity entity, ItemCategory type, long DBID) {
        DBID = resolveId(type, DBID);

        String idStr = String.valueOf(DBID);
        final String[] args = new String[]{idStr};
        Cursor c = db.query(slotTableName(type), slotColumns, "item_id = ?", args, null, null, null);

        while (c.moveToNext()) {
            entity.inventory.setMax(c.getInt(c.getColumnIndex("max")));
            entity.inventory.setMaxExpand(c.getInt(c.getColumnIndex("max_expand")));
            entity.state = c.getInt(c.getColumnIndex("plus_num"));
            entity.depth = c.getInt(c.getColumnIndex("plus_max"));
        }
        c.close();

        ArrayList<CrystalSlot> slots = entity.inventory.getSlots();
        // The slot list is cleared and rebuilt from the slot-data rows in the order the query
        // returns them, each row giving one CrystalSlot whose type is set from the stored type.
        slots.clear();
        c = db.query(slotDataTableName(type), slotDataColumns, "item_id = ?", args, null, null, null);
        while (c.moveToNext()) {
            CrystalSlot slot = new CrystalSlot();
            slot.setType(c.getInt(c.getColumnIndex("type")));
            slots.add(slot);
        }
        c.close();
    }
}
