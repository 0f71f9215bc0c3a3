/*
 * Limits per-item shop purchases within a daily window and keeps the counts in preferences. The
 * data is stored as a record count plus comma-joined itemId,count pairs, with a lastupdate
 * timestamp. The constructor loads the shop catalogue and restores records unless a day has
 * passed. getRemaining re-checks expiry before subtracting the purchases made from the product's
 * limit.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class ItemPurchaseRestriction {
	private ArrayList<ShopProduct> shopItems;
	private Context context;
	private ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();

	ItemPurchaseRestriction(Context context){
		this.context = context;
		loadRestrictions();
	}
	private void loadRestrictions(){
		// ショップ情報を読み込み、期限切れでなければ購入記録を復元する
		ShopItemCatalog shopDetails = new ShopItemCatalog(context);
		shopItems = shopDetails.getShopItems();

		// After expiry, isExpired has already cleared the records and saved a new timestamp, so
		// loading stops here.
		if(isExpired(context)){
			return;
		}
		int count = AppUtils.getPrefInt(context,"ItemPurchaseRestriction.count",0);
		if(count > 0){
			// Pairs are read two at a time. For example, data "12,3,40,1" with count 2 yields item
			// 12 with 3 bought and item 40 with 1 bought.
			String [] entries = AppUtils.getPrefString(context,"ItemPurchaseRestriction.data","").split(",");
			int index = 0;
			for(int i = 0; i < count; i++){
				// A pair missing its second value is skipped instead of read past the array.
				if (index + 1 < entries.length){
					PurchaseRecord record = new PurchaseRecord(
							AppUtils.parseInt(entries[index]),
							AppUtils.parseInt(entries[index+1]));
					this.records.add(record);

					if (AppUtils.isDebug()){
						AppUtils.logDebugObject(this, String.format("ItemPurchaseRestriction :: %s = %d",
								ItemManager.getInstance(context).getItem(record.itemId).getName(),
								record.count));
					}
				}
				index += 2;
			}
		}
	}
	private boolean isExpired(Context context){
		long expired = DailyReport.computePastDaysForKey(context, false, "ItemPurchaseRestriction.lastupdate");
		if(expired >= 1){
			// 過ぎていたら全データを消して更新する
			this.records.clear();
			save();
			return true;
		}
		return false;
	}
	private void save(){
		save(AppUtils.currentTimeMillis());
	}
	/**
	 * Returns -1, meaning no limit, when the product is not found, its count is 0, or it is not a
	 * SHOP item.
	 */
	public int getShopLimit(int itemId){
		ShopProduct pack = ShopItemCatalog.findById(shopItems,itemId);
		if (pack == null){
			return -1;
		}
		if(pack.count == 0 || pack.packType != ShopProduct.ItemSource.SHOP){
			return -1;
		}
		return pack.count;
	}

	/** 指定IDの購入数を追加する */
	public void recordPurchase(int itemId,int count){
		PurchaseRecord record = findRecord(itemId);
		if(record != null){
			// 上限プラスマイナスで更新
			record.count = AppUtils.clampInt(record.count + count, 0, getShopLimit(itemId));
		}else{
			// 購入した分で書き込み
			record = new PurchaseRecord(itemId,count);
			this.records.add(record);
		}
		save();
	}
	/**
	 * profile is stored as the lastupdate time that the expiry check measures from.
	 */
	public void save(long profile){
		int count = this.records.size();
		AppUtils.putPrefInt(context,"ItemPurchaseRestriction.count",count);
		String data = "";
		for(PurchaseRecord record:this.records){
			if(data.length() > 0){
				data += ",";
			}
			data += String.format("%d,%d",record.itemId,record.count);
		}
		AppUtils.putPrefString(context,"ItemPurchaseRestriction.data",data);
		AppUtils.logDebugObject(this, "save_data: " +  data);
		AppUtils.putPrefLong(context,"ItemPurchaseRestriction.lastupdate",profile);
	}

	public int getRemaining(int itemId){
		// 同じ itemId のものがあれば引き算を行う
		isExpired(context);
		int limit = getShopLimit(itemId);
		if(limit == -1){
			return limit;
		}
		// For example, a limit of 5 with 2 already bought leaves 3.
		return limit - getPurchased(itemId);
	}

	public int getPurchased(int itemId){
		PurchaseRecord record = findRecord(itemId);

		if(record == null){
			return 0;
		}
		return record.count;
	}

	public PurchaseRecord findRecord(int itemId){
		for(PurchaseRecord record:this.records){
			if(itemId == record.itemId){
				return record;
			}
		}
		return null;
	}
}
