/*
 * Stores party members in SQLite, one table per TableType, where each row holds a member's name,
 * link_id, unique_id and its base params, equipment ids and diary ids joined into text.
 * DatabaseHelper creates or upgrades the schema. buildValues turns a member into a row and also
 * saves its inventory for MY_PARTY and MONSTER, while loadCharactersByLink rebuilds members from
 * rows and reloads their equipment, inventory and monster data. A row's _id is kept in
 * PartyMember.tempId, with -1 meaning the member has no row yet. The constructor and the bulk
 * methods synchronize on one static lock, and the static helpers open, use and close their own
 * instance.
 */
package jp.valsadex.app.gardendiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CharacterDatabase implements CharacterTable {
	 /**
	  * Static, so operations on different CharacterDatabase instances are serialized too; Java
	  * monitors are reentrant, so the static helpers can run the synchronized constructor while
	  * already holding the lock.
	  */
	 private static Object lock = new Object();
	 private static class DatabaseHelper extends SQLiteOpenHelper {
	        DatabaseHelper(Context context) {
	            // Raising this version makes SQLiteOpenHelper call onUpgrade with the old and new
	            // numbers the next time the database is opened.
	            super(context, "chr", null, /*version*/3);
	        }
	        @Override  
	        public void onCreate(SQLiteDatabase db){
	 	        // A fresh install builds every table with rule_list and LOST_PARTY already
	 	        // present, so none of the upgrade steps run.
	 	        createTable(db, TableType.MY_PARTY);
	 	        createTable(db, TableType.SUB_PARTY);
	 	        createTable(db, TableType.LOG_HISTORY);
	 	        createTable(db, TableType.MONSTER);
	 	        createTable(db, TableType.LOST_PARTY);
	        }
	        
	        /**
	         * True when upgradingVersion lies in (oldVersion, newVersion]; for example, 1 to 3
	         * crosses both 2 and 3, while 2 to 3 crosses only 3.
	         */
	        private boolean isVersionCrossed(int upgradingVersion, int oldVersion, int newVersion){
	        	return (oldVersion < upgradingVersion && newVersion >= upgradingVersion);
	        }
	        private void alterTable(SQLiteDatabase db, String tableName, String columnName, String type){
	        	String sql = String.format("ALTER TABLE %s ADD %s %s;", tableName, columnName, type);
			    db.execSQL(sql);	
	        }

	        /**
	         * Version 2 step: adds rule_list to the table of each TableType except MAX, which
	         * names no table, and LOST_PARTY, which the version 3 step creates with it.
	         */
	        private void addRuleListColumn(SQLiteDatabase db){
		        for(TableType tableType: TableType.values()){
		        	if(tableType == TableType.MAX || tableType == TableType.LOST_PARTY){
		        		continue;
		        	}
		        	alterTable(db, tableName(tableType), "rule_list", "text");	
		        }
	        }
	        /**
	         * The %s placeholder becomes the table name; every table shares one column set, so any
	         * TableType can be stored in any table.
	         */
	        private void createTable(SQLiteDatabase db, TableType tableType){
	 	        String format = "create table %s("
	 		 			+ _ID + " integer primary key autoincrement,"
	 		 			+ _COUNT + " integer,"
	 		 			+ "unique_id integer,"
	 		 			+ "link_id integer,"
	 		 			+ "name text,param_list text,equip_list text,rule_list text"
	 		 	        + ")";
	 	        String sql = String.format(format,tableName(tableType));
	 			db.execSQL(sql);
	        }
	        private void upgradeToV3(SQLiteDatabase db){
		        createTable(db, TableType.LOST_PARTY);
	        }
	        @Override  
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	        	// Steps run in ascending version order and each one is guarded, so a multi-version
	        	// jump applies every step it skipped exactly once.
	        	if(isVersionCrossed(2, oldVersion, newVersion)){	        		
			        addRuleListColumn(db);
	        	}
	        	if(isVersionCrossed(3, oldVersion, newVersion)){	        		
	        		upgradeToV3(db);
	        	}
	        }
	 }

	/**
	 * Projection used by loadCharactersByLink; a column missing here would make getColumnIndex
	 * return -1 when it is read.
	 */
	private static final String [] columns = { _ID,
	    "name","link_id","unique_id","param_list","equip_list", "rule_list"};
	    private Context context;
	    
	    /**
	     * Rewrites only the param_list column of each in-memory character's MY_PARTY row, keyed by
	     * its tempId, inside one transaction.
	     */
	    public static void updateSortIds(Context context){
	    	synchronized (lock){
		    	CharacterDatabase charDB = new CharacterDatabase(context);
			    SQLiteDatabase db = charDB.database;
		        ContentValues values = new ContentValues();	        	
		        ArrayList<PartyMember> party = GameState.getInstance(context).characterStore.getCharacters();
		        TableType tableType = TableType.MY_PARTY;					
				try{
			        // If an exception skips setTransactionSuccessful, endTransaction rolls back
			        // every update made in the loop.
			        db.beginTransaction();	
		        	for(PartyMember chr : party){
		        		// Members without a row are skipped; updating _id=-1 would match nothing.
		        		if(chr.tempId == -1) continue;
		        		String dbKey = String.format("%s=%d", "_id", chr.tempId);
		        		int nResult = 0;
		                values.clear();
		                values.put("param_list", AppUtils.joinIntArray(chr.baseParams));
		                nResult = db.update(tableName(tableType), values, dbKey, null);
		                AppUtils.logDebugObject(
		                		charDB,
		                		"updateSortId : DBID:" 
		                + chr.tempId + " result = " + nResult);
		                
		        		
		        	}
			        db.setTransactionSuccessful();
		    	} finally {
		    		db.endTransaction();
		    	}
		    	charDB.close();
	    	}
	    }
	    /**
	     * Deletes the row whose _id is chr.tempId; with -1 it commits an empty transaction. tempId
	     * is not reset afterwards.
	     */
	    public static void deleteCharacter(
	    		Context context, PartyMember chr, TableType tableType){
	    	synchronized (lock){	    		
		    	CharacterDatabase charDB = new CharacterDatabase(context);
			    SQLiteDatabase db = charDB.database;
		        ContentValues values = new ContentValues();
				try{
			        db.beginTransaction();		        	
		    		if(chr.tempId == -1){
		    			// Do nothing
		    		} else {
		    			String dbKey = String.format("%s=%d", _ID, chr.tempId);
		    			int nResult = 0;
		    			values.clear();
		    			values.put("param_list", AppUtils.joinIntArray(chr.baseParams));
		    			nResult = db.delete(tableName(tableType), dbKey, null);
		    			AppUtils.logDebugObject(
		    					charDB,
		    					"deleteCharacter : DBID:" 
		    					+ chr.tempId + " result = " + nResult);            		
		            } 
			        db.setTransactionSuccessful();
		    	} finally {
		    		db.endTransaction();
		    	}
		    	charDB.close();
	    	}
	    }
	    /**
	     * Inserts chr as a new row in its own instance and transaction, so chr.tempId holds the
	     * new row id on return.
	     */
	    public static void saveCharacter(
	    		Context context, PartyMember chr, TableType tableType, int linkId){
	    	synchronized (lock){
		    	CharacterDatabase charDB = new CharacterDatabase(context);
			    SQLiteDatabase db = charDB.database;
				try{
			        db.beginTransaction();
			        
					charDB.insertCharacterWithLink(chr, tableType, linkId);
			        db.setTransactionSuccessful();
		    	} finally {
		    		db.endTransaction();
		    	}
		    	charDB.close();
	    	}
	    }
    /**
     * Not a pure conversion: for MY_PARTY and MONSTER it also writes the member's inventory
     * through ItemDatabase, so every insert or update of those types saves items too. Other table
     * types leave equip_list and rule_list out of the values, so an update keeps their stored
     * contents and an insert leaves them null.
     */
    private ContentValues buildValues(PartyMember chr, TableType tableType, int linkId){
        ContentValues values = new ContentValues();	        	
        values.clear();
        values.put("name",chr.name);        
        values.put("link_id",linkId);
        values.put("unique_id",chr.getParam(PartyMember.Param.PARTY_ID));
        values.put("param_list",
        		AppUtils.joinIntArray(chr.baseParams));
        switch(tableType){
        case MY_PARTY:
            values.put("equip_list",
            		AppUtils.joinIntArray(chr.equipItemIds));
            AppUtils.logDebugObject(
    				this, 
    				"DB save chr: " + chr.name + ":" 
    					+ AppUtils.joinIntArray(chr.equipItemIds));
	        // Character items are keyed by PARTY_ID, the same key loadCharactersByLink uses to
	        // read them back.
	        chr.inventory.saveItems(
	        		context, 
	        		ItemDatabase.ItemCategory.CHARACTER, 
	        		chr.getParam(PartyMember.Param.PARTY_ID));
	        values.put("rule_list", AppUtils.joinLongs(chr.getDiaryIds()));
        	break;
        case MONSTER:
	        // Monster items are keyed by linkId rather than by a member param, so monsters that
	        // share a link share one inventory key.
	        chr.inventory.saveItems(
	        		context, 
	        		ItemDatabase.ItemCategory.MONSTER, 
	        		linkId);
        	break;
        default:
        	break;
        }
        return values;
    	
    }
    private static String tableName(TableType tableType){
    	// The name comes from the enum ordinal, for example MONSTER gives "chr3", so reordering or
    	// inserting TableType constants would point each type at another table.
    	return "chr" + tableType.ordinal();
    }

    CharacterDatabase(Context context) {
    	synchronized (lock) {
    		// Only the application context is kept, so this object holds no reference to a
    		// shorter-lived context; getWritableDatabase also runs onCreate or onUpgrade when
    		// needed.
    		this.context = context.getApplicationContext();
    		database  = new DatabaseHelper(this.context).getWritableDatabase();
		}
    }
    
    public void close(){
    	// Safe to call twice; the field is cleared so a second call does nothing.
    	if(database != null){
    		database.close();
    		database = null;
    	}
    }
   	public void saveCharacters(
			ArrayList<PartyMember> chrList,
			TableType tableType){
   		updateCharacters(chrList, tableType, /*linkId*/0);
   	}
    /**
     * Updates existing rows matched by _id=tempId in one transaction; it never inserts.
     */
    public void updateCharacters(
    		ArrayList<PartyMember> chrList, TableType tableType, int linkId){
    	synchronized (lock) {    		
	        final int size = chrList.size();
	        AppUtils.logDebugObject(
	        		this, "saveCharacter size "
	        + ((TableType)tableType).toString() 
	        + ":" + linkId
	        + " size:" + size);
			try{
		        database.beginTransaction();
		        
		        for ( int i = 0; i < size; i++ ) {
		            PartyMember chr = chrList.get(i);
		    		// Members with tempId -1 have no row and are silently skipped here.
		    		if(chr.tempId == -1){
		    			// 新規登録の場合
		    		} else {
		    			// 更新登録の場合
		    			String dbKey = String.format("%s=%d", _ID, chr.tempId);
		    			int nResult = 0;
		                nResult = database.update(
		                		tableName(tableType), 
		                		buildValues(chr,tableType,linkId), dbKey, null);
		                AppUtils.logDebugObject(
		                		this, "update : DBID:" 
		                + chr.tempId + " result = " + nResult);
		            } 
		        }
		        database.setTransactionSuccessful();
	    	} finally {
	    		database.endTransaction();
	    	}
    	}
    }
    /**
     * Goes through saveCharacters and updateCharacters, so it updates the row at chr.tempId and
     * writes nothing when tempId is -1; saveCharacter and insertCharacterWithLink are the paths
     * that add rows.
     */
    public void insertCharacter(
    		PartyMember chr, TableType tableType){
    	ArrayList<PartyMember> characters = new ArrayList<PartyMember>();
    	characters.add(chr);
    	saveCharacters(characters, tableType);
    }
    public void insertCharacterWithLink(
    		PartyMember chr, TableType tableType, int linkId){
        ContentValues values = buildValues(chr,tableType,linkId);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, which leaves the member
		// marked as unsaved.
		chr.tempId = database.insert(
				tableName(tableType), null, values);
        AppUtils.logDebugObject(
        		this,
        		"saveCharacter:" + chr.name 
        		+ " unq_id:" + chr.getUniqueId()
        		+ " db_id:" + chr.tempId);
    }
    public void replaceCharacters(
    		ArrayList<PartyMember> chrList, TableType tableType){
    	replaceCharactersByLink(chrList, tableType, /*linkId*/0);
    }
    /**
     * Replaces every row carrying linkId with the given list; each member gets a new _id in
     * tempId.
     */
    public void replaceCharactersByLink(
    		ArrayList<PartyMember> chrList, TableType tableType, int linkId){
    	synchronized (lock) {    		
	        final int size = chrList.size();
	        AppUtils.logDebugObject(
	        		this, "saveCharacter size "
	        + ((TableType)tableType).toString() 
	        + ":" + linkId
	        + " size:" + size);
			try{
		        database.beginTransaction();
		        String dbKey = String.format("%s=%d",
                    "link_id",
                    linkId);
                // Deleting before inserting inside the same transaction means a failure while
                // inserting rolls back the delete too, so the old rows remain.
                database.delete(
                		tableName(tableType), dbKey, null);
		        for ( int i = 0; i < size; i++ ) {
		            PartyMember chr = chrList.get(i);
                    insertCharacterWithLink(chr,tableType,linkId);
		        }
		        database.setTransactionSuccessful();
	    	} finally {
	    		database.endTransaction();
	    	}
    	}
    }
    public void loadCharacters(
    		ArrayList<PartyMember> list, TableType tableType){
    	loadCharactersByLink(list, tableType, /*linkId*/0);
    }
    public void loadCharactersByLink(
    		ArrayList<PartyMember> list, TableType tableType, int linkId){
    	synchronized (lock) {
	        // The caller's list is emptied first, so no matching rows leaves it empty.
	        list.clear();
    		ItemList itemMaster = GameState.getInstance(context).itemWarehouse;
    		String dbKey = String.format("%s=%d", "link_id", linkId);
	        Cursor cursor = null;
	        cursor = database.query(tableName(tableType), columns, 
	            dbKey, null,
	            null, null, null);
	        AppUtils.logDebugObject(
	        		this, "loadCharacter size " 
	        + ((TableType)tableType).toString() 
	        + ":" + linkId
	        + " size:" + cursor.getCount());
    		
    		// Result unused; the call only makes sure the shared instance exists before the
    		// refreshStats calls below.
    		GrowthCalculator.getInstance(context);
	        while (cursor.moveToNext()) {
	            PartyMember chr = new PartyMember();
	            int index = 0;
	            int val = 0;
	            
	            chr.name = cursor.getString(
	            		cursor.getColumnIndex("name"));
	        	int[] params = AppUtils.parseIntArray(
	        			cursor.getString(cursor.getColumnIndex("param_list")));
	            // Copies values by position into baseParams, so the stored list must not be longer
	            // than baseParams.
	            for(index = 0; index < params.length; index++){
	            	val = params[index];
	            	chr.baseParams[index] = val;
	            }
	            // First refresh uses base params only; equipment is applied below and stats are
	            // refreshed again.
	            chr.refreshStats();
	            chr.tempId = cursor.getLong(cursor.getColumnIndex(_ID));
    	        switch(tableType){
    	        case MY_PARTY:
		            // 操作キャラの所持品
		            chr.equipItemIds = AppUtils.parseIntArray(
		            		cursor.getString(
		            				cursor.getColumnIndex("equip_list")));
		            // A null equip list means nothing was stored for this row, so the slots are
		            // reset instead.
		            if(chr.equipItemIds == null){
		            	chr.clearEquipIds();
		            } else {
		            	index = 0;
		            	// index keeps equipItemIds and equipSlots aligned; an id missing from the
		            	// item warehouse becomes -1 and its slot keeps its previous value.
		            	for(int itemId : chr.equipItemIds){
		            		GardenItem item = itemMaster.getItemByUid(itemId);
		            		if(item != null){
		            			chr.equipSlots[index] = item.wear;
		            		} else {
		            			chr.equipItemIds[index] = -1;
		            		}
		            		index++;
		            	}
		            }
		            
		            // Second refresh, now that equipment slots are filled in.
		            chr.refreshStats();
		            
		            chr.inventory.loadItems(
		            		context, 
		            		ItemDatabase.ItemCategory.CHARACTER, 
		            		chr.getParam(PartyMember.Param.PARTY_ID),
		            		chr.getParam(PartyMember.Param.HAVE_WEIGHT));

		            // Only monster ids at or above MonsterData.clientIdStart get a master record;
		            // lower ids leave master unset.
		            if(chr.getParam(PartyMember.Param.MONSTER_ID) >=
		            		MonsterData.clientIdStart){
		            	chr.master = MonsterTable.getInstance(context).
		            			getMonster(chr.getParam(PartyMember.Param.MONSTER_ID));
		            }
		            chr.loadDiaryEntries(
		            		context,
		            		AppUtils.parseLongList(
		                    		cursor.getString(cursor.getColumnIndex("rule_list"))));
    	        	break;
    	        case MONSTER:
		            // Reads with the same linkId key buildValues used to save, with a fixed value
		            // in place of the member's HAVE_WEIGHT.
		            chr.inventory.loadItems(
		            		context, 
		            		ItemDatabase.ItemCategory.MONSTER, 
		            		linkId,
		            		999999999);
		            chr.master = MonsterTable.getInstance(context).
	            			getMonster(chr.getParam(PartyMember.Param.MONSTER_ID));
    	        	break;
    	        case SUB_PARTY:
    	        	break;
    	        }
	            list.add(chr);
	            AppUtils.logDebugObject(
	            		this,
	            		"loadCharacter:" + chr.name 
	            		+ ": uid= " + chr.getParam(PartyMember.Param.CHARACTER_UNIQUE_ID));
	        }
	        cursor.close();
	        // Only MY_PARTY is reordered; other tables keep query order. Collections.sort is
	        // stable, so equal SORT_IDs keep their row order.
	        if(tableType == TableType.MY_PARTY){
	 	        
		        Collections.sort(list, new Comparator(){
		
					public int compareSortId(PartyMember oa1, PartyMember oa2){
						int param1 = oa1.getParam(PartyMember.Param.SORT_ID);
						int param2 = oa2.getParam(PartyMember.Param.SORT_ID);
						// Ascending by SORT_ID: comparing 3 with 1 returns +1, so the member with
						// 1 comes first.
						return (param1 > param2) ? +1 : (param1 < param2) ? -1 : 0;
					}

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareSortId((PartyMember)lhs, (PartyMember)rhs);
					}
		        });
	        	
	        }
    	}
    }
    /**
     * Each constant except MAX names one table through tableName; the ordinal, not the name,
     * chooses the table.
     */
    enum TableType {
    	MY_PARTY,
    	SUB_PARTY,
    	LOG_HISTORY,
    	MONSTER,
    	LOST_PARTY,
    	MAX
    }
    /**
     * Set by the constructor and cleared by close; methods used after close find it null.
     */
    private SQLiteDatabase database = null;
}
