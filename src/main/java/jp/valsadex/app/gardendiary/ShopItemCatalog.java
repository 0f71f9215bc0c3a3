/*
 * Reads shop.csv into one list per ShopProduct.ItemSource and serves filtered views of those
 * lists. loadItems walks each row cell by cell, maps the cells to CsvColumn in declaration order
 * and files the product under its type. The getters return the stored lists directly, so changes
 * callers make, such as the basePrice reset in the unlock filters, alter the catalog's own
 * objects. Lookups are linear scans that return the first match or null.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

import lib.csv.asset.reader.CsvAssetReader;

public class ShopItemCatalog {

	/** マスター登録済みアイテム */
	private ArrayList<ArrayList<ShopProduct>> itemsByType = null;
	
	/**
	 * Loads at construction; later loadItems calls return early because the lists already exist.
	 */
	ShopItemCatalog(Context context) {
		loadItems(context);
	}

	/**
     * ID指定でショップアイテムを検索する
     * 
     * @param id アイテムID
     * @return 見つかった時はアイテムオブジェクト
     */
    public static ShopProduct findById(ArrayList<ShopProduct> shopItems, int id) {
        // Linear scan that returns the first item with a matching itemId, or null when none
        // matches.
        for (ShopProduct item : shopItems) {
            if (item.itemId == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * ショップアイテムのリストを取得する
     * 
     * @return
     */
    public ArrayList<ShopProduct> getShopItems() {
        return getItemsOfType(ShopProduct.ItemSource.SHOP);
    }

	/**
	 * ダンジョン解禁状況に応じた、売買可能なアイテムリストを取得する
	 * 
     * @param whichType アイテムのタイプ
	 */
	public ArrayList<ShopProduct> getAvailableItems(Context context, ShopProduct.ItemSource whichType) {
	    ArrayList<ShopProduct> list = new ArrayList<ShopProduct>();
	    DungeonManager dungeonManager = DungeonManager.getInstance(context);
        for (ShopProduct item : getItemsOfType(whichType)) {
            // Priority 0 means no dungeon requirement; otherwise the dungeon numbered by priority
            // must have been added. Each included item has basePrice set to 0 on the shared
            // object.
            if (item.priority == 0 || (dungeonManager.isDungeonAdded(item.priority) == true)) {
                list.add(item);
                item.basePrice = 0;
            }
        }
        return list;
	}

    /**
	 * 種類を引数で指定して、そのサブリストを取得する
	 */
	public ArrayList<ShopProduct> getItemsOfType(ShopProduct.ItemSource whichType)
	{
	    // Returns the stored list, not a copy.
	    return itemsByType.get(whichType.ordinal());
	}

    /**
     * 実販売アイテムのリストから、ID指定でアイテムモデルを取得する
     * 
     * @param id ID
     * @return アイテム
     */
    public ShopProduct getItemById(int id) {
    	return findById(getRealShopItems(), id);
    }

    /**
     * 実販売アイテムのリストから、Billingで用いられるID指定でアイテムモデルを取得する
     * 
     * @param billingId BillingのID
     * @return アイテム
     */
    public ShopProduct getItemByBillingId(String billingId) {
    	ShopProduct ret = null;
        for(ShopProduct item : getRealShopItems()) {
        	// Needs an exact string match on imageKey, which holds the billing id; the first match
        	// wins, and the result is null if none matches.
        	if (item.imageKey.compareTo(billingId) == 0) {
        		ret = item;
        		break;
        	}
        }
        return ret;
    }

	/**
     * CSVデータから販売アイテムのリストを読み込む
     * 
     * @param context Context
     */
    public void loadItems(Context context) {

        if (itemsByType != null) {
            return;
        }

        itemsByType = new ArrayList<ArrayList<ShopProduct>>();
        // Creates one list per ItemSource value before MAX, indexed by ordinal, so each type has a
        // list even when the CSV has no row for it.
        for (int i = 0; i < ShopProduct.ItemSource.MAX.ordinal(); ++i) {
            ArrayList<ShopProduct> list = new ArrayList<ShopProduct>();
            itemsByType.add(list);
        }

        // 行番号（ヘッダ行判定用）
        int count = 0;
        
        CsvColumn column;
        for (String[] v : CsvAssetReader.readAll(context, "shop.csv"))
        {
            // Row 1 is the header, so counting starts at 1 and that row is skipped.
            ++count;
            // The column cursor resets for each row and moves one CsvColumn per cell. Cell 0 is
            // DUMMY_TYPE_NAME, cell 1 is TYPE_ID, cell 3 is ITEM_ID and so on; dummy columns match
            // no case and are ignored.
            column = CsvColumn.DUMMY_TYPE_NAME;

            // ヘッダ行を飛ばす
            if (count <= 1)
                continue;
            
        	ShopProduct ins = new ShopProduct(); 

        	for(String item : v)
            {
                switch (column)
                {
                case ITEM_ID:
                    ins.itemId = AppUtils.parseInt(item);
                    break;
                case COUNT_DAY:
                    ins.count = AppUtils.parseInt(item);
                    break;
                case POINT:
                    ins.maxCount = AppUtils.parseInt(item);
                    break;
                case DESC:
                    ins.name = item;
                    break;
                case FLAG:
                    ins.available = AppUtils.isNonZeroInt(item);
                    break;
                case BILLING_ID:
                    ins.imageKey = item;
                    break;
                case DUNGEON_ID:
                    ins.priority = AppUtils.parseInt(item);
                    break;
                case TYPE_ID:
                    // The parsed type goes through clampIndex, bounded by MAX.ordinal(), before it
                    // indexes values().
                    ins.packType = ShopProduct.ItemSource.values()[AppUtils.clampIndex(AppUtils.parseInt(item), 0, ShopProduct.ItemSource.MAX.ordinal())];
                    break;
                case DESC_EN:
                    ins.description = item;
                    break;
            	}
            	// The cursor stops at MAX, so any cells after BILLING_ID fall into MAX and are
            	// ignored.
            	if (column != CsvColumn.MAX)
                {
                	// 列挙型から項目の逐次実行
                    column = CsvColumn.values()[column.ordinal() + 1];
                }
            }
            // Rows of type NONE are dropped.
            switch (ins.packType) {
            case NONE:
            	continue;
            case REAL_SHOP:
            	// A real-shop row with an empty billing id is logged, and then the integer
            	// division by zero throws ArithmeticException, which ends the load.
            	if (ins.imageKey.length() == 0) {
                	AppUtils.logDebugObject(this, "ITEM BILLING ID is nothing !!!!!!!!!!!!!!!!!!!!!!");
            		count /= 0;
            	}
            	// リリースモードで、試験データの場合は挿入しない
            	if (AppUtils.isDebug() == false) {
                	// In non-debug builds, billing ids that start with "android" are not stored.
                	if (ins.imageKey.indexOf("android") == 0) {
                		continue;
                	}
	            }
            	break;
            default:
            	break;
            }
            itemsByType.get(ins.packType.ordinal()).add(ins);
        }
    }


    /**
     * 実販売アイテムしか存在しないリストを取得する
     * 
     * @return 実販売アイテムリスト
     */
    public ArrayList<ShopProduct> getRealShopItems() {
        return getItemsOfType(ShopProduct.ItemSource.REAL_SHOP);
    }

    /**
     * ID指定でログイン特別アイテムを検索する
     * 
     * @param id アイテムID
     * @return 見つかった時はアイテムオブジェクト
     */
    public ShopProduct getLoginItemById(int id) {
        for (ShopProduct item : getLoginItems()) {
            // Matches on getCount, not on itemId.
            if (item.getCount() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * ログイン特別アイテムのリストを取得する
     * 
     * @return
     */
    public ArrayList<ShopProduct> getLoginItems() {
        return getItemsOfType(ShopProduct.ItemSource.LOGIN);
    }

	/**
	 * ダンジョンレベルに応じた副. アイテムリストを取得する
	 * 
     * @param dungeonLevel ダンジョンレベル（ダンジョン解禁情報の参照に用いられる）
	 */
	public ArrayList<ShopProduct> getItemsUnlockedAt(int dungeonLevel) {
	    ArrayList<ShopProduct> list = new ArrayList<ShopProduct>();
        for (ShopProduct item : getCollectItems() ) {
            // An item is included when its priority is 0 or at most dungeonLevel. With level 4,
            // priority 3 is included and priority 5 is not. Included items have basePrice set to
            // 0.
            if ((item.priority == 0) || (item.priority <= dungeonLevel)) {
                list.add(item);
                item.basePrice = 0;
            }
        }
        return list;
	}
    /**
     * 副. アイテムのリストを取得する
     * 
     * @return
     */
    public ArrayList<ShopProduct> getCollectItems() {
        return getItemsOfType(ShopProduct.ItemSource.COLLECT);
    }

    /** ショップCSVデータの列順序 */
    enum CsvColumn {

		/** 販売区分コメント */
    	DUMMY_TYPE_NAME,

    	/** 販売区分 */
    	TYPE_ID,

		/** アイテムコメント */
    	DUMMY_ITEM_NAME,
    	
    	/** アイテム識別子 */
    	ITEM_ID,

		/** 1日の購入可能個数 */
    	COUNT_DAY,

		/** 交換ポイント */
    	POINT,

		/** 金額（読み飛ばし） */
    	DUMMY_PRICE,

		/** ポイントレート（読み飛ばし） */
    	DUMMY_POINT_RATE,

    	/** 各種フラグ */
    	FLAG,

    	/** ダンジョン名コメント */
    	DUMMY_DUNGEON_NAME,

    	/** ダンジョン制限 */
    	DUNGEON_ID,

     	/** テキスト（日本語） */
    	DESC,
    	
    	/** テキスト（英語） */
    	DESC_EN,

    	/** 課金アイテム識別子 */
    	BILLING_ID,

    	/** 最大値 */
    	MAX,
    }
    
}
