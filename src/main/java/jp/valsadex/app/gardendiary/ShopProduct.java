/*
 * Holds one shop pack: an item id with its count, maximum count, base price and availability flag.
 * Item names and data are looked up through ItemManager.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

/**
 * アイテムパック
 *
 */
class ShopProduct {

	enum ItemSource {
		NONE,
		SHOP,
		REAL_SHOP,
		LOGIN,
		COLLECT,
		MONO_SHOP,
		MINI_SHOP,
		GACHA_SHOP,
		MAX
	}

	ItemSource packType = ItemSource.NONE;
	int itemId = 0;		// アイテムID
	int count = 0;		// 個数
	int maxCount = 0;	// 最大数
	boolean available = false; // 可否フラグ
	int priority = 0;
	String name = "";
	String description = "";
	String imageKey = "";
	int basePrice = 0;



	public int getItemId() {
		return itemId;
	}

	public int clampToRange(int baseline) {
		int min = getMinCount();
		int max = getMaxCount();
		// The lower bound is count. A random value drawn with span max-min+1 is added to baseline
		// and min, and clampInt keeps the result in [min, max]. For example, with count 2 and
		// maxCount 5, a large baseline is capped at 5.
		return AppUtils.clampInt(AppUtils.randomInt(max - min + 1) + baseline + min, min, max);
	}

	public String getLabel(Context context) {
		return String.format(context.getResources().getString(R.string.shop_format_item_pack_name),
				ItemManager.getInstance(context).getItemName(itemId),
				count);
	}

	public int getCount() {
		return count;
	}

	public String getItemName(Context context) {
		return ItemManager.getInstance(context).getItemName(itemId);
	}

	public int getQuantity() {
		return count;
	}

	public long getSellPrice(Context context) {
		ItemInfo itemData = getItemData(context);
		// Computed in float and truncated, e.g. basePrice 2 × price 100 × 0.8 = 160.
		return (long) (basePrice * itemData.price * 0.8F);
	}
	public ItemInfo getItemData(
			Context context) {
		return ItemManager.getInstance(context).getItem(itemId);
	}

	public boolean isAvailable() {
		return available;
	}

	public int getCountValue() {
		return count;
	}

	public int getMinCount() {
		return count;
	}
	public int getMaxCount() {
		return maxCount;
	}
}
