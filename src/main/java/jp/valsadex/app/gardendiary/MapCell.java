/*
 * Holds the state of one garden map tile: its soil type id, its water, nutrient and bacteria
 * levels, its search and dowsing marks, a hidden ground type with its item id, and the object
 * placed on it. Using an item shifts the three soil levels, clamped to 0..1000, and updateSoilType
 * then picks the first catalogue record whose thresholds those levels meet. setDowsing,
 * setSearching, removeObject and a successful dig save the cell through refreshView, while
 * setTypeId, reset and swapGroundType only change fields. collectUsableItems and matchesPlacement
 * read these fields, the soil record and the map to decide what the tile accepts.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

/**
 * マップのタイルの情報を保持するクラスです。
 */
public class MapCell {

	/**
	 * Reads the map_parts_secret string array at the ground type's ordinal, so that array must
	 * list names in GroundType order.
	 */
	public static String getSecretName(Context context, MapCell.GroundType type) {
		return AppUtils.getStringArrayItem(context, R.array.map_parts_secret, type.ordinal()); 
	}

	GardenMap map;
	int mapX;
	int mapY;
	/**
	 * Null means the tile is empty; hasObjectType treats null as ObjectType.NONE.
	 */
	MapObject mapObject = null; //!< 配置されている物体.
	int typeId = 0; //!< 番地ID.

	int depth = 0; // 土の深さ.
	int nutrient = 0; // 0..1000. 
	int bacteria = 0; // バクテリア (0..1000).
	int water = 300; // 水分 (0..1000).

	int light = 0; // 日照.

	boolean searching = false; // 調査済.
	GroundType groundType = GroundType.NONE; // 深部情報.
	boolean dowsing = false; // ダウジング調査済.
	/**
	 * Item id handed to ItemList.createSlotItem when the tile is dug; it is cleared to 0 together
	 * with groundType after a find.
	 */
	int secretValue = 0; // 隠しアイテムのID.

	long lastUpdate = -1;
	boolean dirty = false;

	PartsCatalog manager;


	/**
	 * Applies PartsCatalog.toTenths to the magnitude only and restores the sign, so a negative
	 * effect is scaled like a positive one. The sum is clamped to 0..1000: if par is 980 and the
	 * scaled effect is +50, the result is 1000; if par is 20 and the scaled effect is -50, the
	 * result is 0.
	 */
	private int adjustParameter(int par, int newPar) {
		int result = 0;
		int abs = PartsCatalog.toTenths(Math.abs(newPar));
		if (newPar < 0) {
			abs = -abs;
		}
		result = AppUtils.clampInt(par + abs, 0, 1000);
		AppUtils.logDebugObject(this, "getParameter:" + par + " -> " + result);
		return result;
	}

	/**
	 * A zero threshold always passes. A negative base is an upper bound: with base -30, a
	 * comparand of 25 passes and 35 fails. A positive base is a lower bound: with base 30, a
	 * comparand of 30 passes and 29 fails.
	 */
	private boolean isWithin(float base, float comparand) {
		boolean result = false;
		if (base == 0) {
			result = true;
		}
		else {
			if (base < 0) {
				result = !(comparand > -base);
			}
			else {
				result = !(comparand < base);
			}
		}
		return result;
	}


	/**
	 * Each soil level is adjusted even when its effect is 0, which leaves it unchanged. A result
	 * line is appended only for nonzero effects, so the message lists just the levels the item
	 * touched.
	 */
	public String useItem(Context context, GardenItem.ItemId itemId) {
		String message = context.getString(R.string.garden_use_item_result);
		ItemInfo item = ItemManager.getInstance(context).getItemByStone(itemId);

		int last = water;
		int p = item.waterEffect;
		water = adjustParameter(water, p);
		if (p != 0) {
			message += String.format(context.getString(R.string.garden_plus_water_format), last, water);
		}

		last = nutrient;
		p = item.nutrientEffect;
		nutrient = adjustParameter(nutrient, p);
		if (p != 0) {
			message += String.format(context.getString(R.string.garden_plus_nutrient_format), last, nutrient);
		}

		last = bacteria;
		p = item.bacteriaEffect;
		bacteria = adjustParameter(bacteria, p);
		if (p != 0) {
			message += String.format(context.getString(R.string.garden_plus_bacteria_format), last, bacteria);
		}
		// Runs after all three levels are updated because the record match tests water, nutrient
		// and bacteria together.
		updateSoilType();
		return message;
	}

	MapCell(Context context, GardenMap gardenMap, int x, int y) {
		manager = PartsCatalog.getInstance(context);
		map = gardenMap;
		mapX = x;
		mapY = y;
	}

	public void setTypeId(int newTypeId) {
		PartRecord record = manager.getRecord(newTypeId);
		typeId = newTypeId;
		// Each level starts from the magnitude of the record's value plus a random offset from
		// randomInt(100), so two tiles of the same type begin with different levels.
		bacteria = Math.abs(PartsCatalog.toTenths(record.bacteria)) + AppUtils.randomInt(100);
		water = Math.abs(PartsCatalog.toTenths(record.water)) + AppUtils.randomInt(100);
		nutrient = Math.abs(PartsCatalog.toTenths(record.nutrient)) + AppUtils.randomInt(100);

		AppUtils.logDebugObject(this, String.format("type: %s bac:wat:nuc = %d:%d:%d",
													SoilType.values()[typeId].name(), bacteria, water, nutrient));
	}

	/* 番地更新. */
	public void refreshView(Context context) {
		// Saves the whole cell through PartsDb, so any field change made before this call is
		// persisted with it.
		PartsDb.savePart(context, this);
	}

	/* ダウジングの印を設定.
	   - @param startFlag true = ダウジング開始, false=開始解除.
	 */
	public void setDowsing(Context context, boolean startFlag) {
		dowsing = startFlag;
		refreshView(context);
	}

	public void setSoil(SoilType newType) {
		setTypeId(newType.ordinal());
	}

	/**
	 * Only groundType moves between the two tiles; secretValue stays on each cell, and neither
	 * cell is saved here.
	 */
	public void swapGroundType(MapCell other) {
		GroundType temp = groundType;
		groundType = other.groundType;
		other.groundType = temp;
	}

	enum GroundType { 
		NONE,
		DUNGEON,
		WATER,
		POISON,
		DRAGON_VEIN,
		STABLE_GROUND,
		TREASURE,
		PLANT_CLOP,
		MAX, 
	};

	enum SoilType {
		NONE,
		BLACK_SOIL, //**< 黒い土.
		RED_SOIL, //**< 赤い土.
		SAND_SOIL, //**< 砂.
		GREEL_SOIL, //**< ジャリ.
		FIELD_SOIL, //**< 普通の土.
		ELL_SOIL,
		WATER,
		DAMP_SOIL,
		POISON_LAKE, //*<< 毒の沼.
		PAVEMENT,
		MAX;
	}

	public boolean isSearching() {
		return searching;
	}

	/**
	 * Walks the full item catalogue and keeps items that are marked usable on the field and held
	 * in the warehouse, then applies a per-item rule. Either output list may be null, so a caller
	 * can pass null for both just to learn whether any item is usable.
	 */
	public boolean collectUsableItems(Context context, ArrayList<Integer> outUseItemTypes, ArrayList<String> outUseItemNames) {
		boolean result = false;
		GameState state = GameState.getInstance(context);
		ItemList list = state.itemWarehouse;

		ArrayList<ItemInfo> items = ItemManager.getInstance(context).items;
		for (ItemInfo item : items) {
			if (item.usableOnField && list.hasItemOfType(item.itemIdOrdinal)) {
				boolean flag = false;
				switch (item.itemIdType) {
				case DOWSING_ROD:
					flag = !isDowsing();
					break;
				case TICKET_OF_REAL_ESTATE:
					flag = map.canSpread(mapX, mapY);
					break;
				case CRUSH_HAMMER:
					flag = isSearching();
					if (flag) {
						MapObject obj = mapObject;
						flag = obj != null && obj.data.flagBreakable;
						if (flag) {
							// Breaking a storage object also needs the warehouse weight to stay at
							// or below maxWeight minus GardenMap.toUnits(1).
							if (obj.data.objectType == MapObjectData.ObjectType.STORAGE) {
								// 空きがないと使えない.
								flag = (list.calculateWeight() <= list.maxWeight - GardenMap.toUnits(1));
							}
						}
					}
					break;
				case DIGGING_SHOVEL:
					// The shovel needs all three: a searched tile, a dowsing mark, and a TREASURE
					// or PLANT_CLOP ground type.
					flag = isSearching() && isDowsing() && hasSecret();
					break;
				default: // This item can only be used on searching area.
					flag = isSearching();
					break;
				}

				if (flag) {
					result = true;
					if (outUseItemTypes != null) {
						outUseItemTypes.add(item.itemIdOrdinal);
					}
					if (outUseItemNames != null) {
						outUseItemNames.add(item.getName());
					}
				}
			}
		}
		return result;
	}

	public boolean matchesPlacement(MapObjectData.PlacementType type) {
		switch (type) { 
		case ALL: return true;
		case WATERSIDE: return isWaterside();
		case NOT_WATERSIDE: return !isWaterside();
		// SOIL rejects river tiles and paved tiles; the default branch covers NONE and MAX.
		case SOIL: return !(isRiver() || getSoilData().pavementFlag);
		case RIVER: return isRiver();
		default: return false; // NONE
		}
	}

	public boolean hasObjectType(MapObjectData.ObjectType type) {
		return mapObject == null ? (type == MapObjectData.ObjectType.NONE) : mapObject.typeId == type.ordinal();
	}

	public boolean isGroundType(GroundType type) {
		return type == groundType;
	}

	/* 土を掘る. */
	public String digUpSecret(Context context, boolean isInBattle) {
		GameState state = GameState.getInstance(context);
		// One shovel is removed before the check, so a miss still costs a shovel.
		state.itemWarehouse.removeItemsOfType(GardenItem.ItemId.DIGGING_SHOVEL, 1);

		String message = "";
		if (hasSecret()) {
			GardenItem item = ItemList.createSlotItem(secretValue);
			message = state.addItem(context, item, isInBattle);
			groundType = GroundType.NONE; // 解除.
			secretValue = 0;
			refreshView(context);
		}
		else {
			message = context.getString(R.string.garden_msg_dowsing_mode_not_found);
			// On a miss, a toast is shown only in battle; outside battle the caller gets only the
			// returned text.
			if (isInBattle) {
				AppUtils.showToastShort(context, message, 1);
			}
		}
		return message;
	}

	/* ダウジング開始. */
	public void startDowsing(Context context) {
		setDowsing(context, true);
	}

	public boolean isDowsing() {
		return dowsing;
	}

	/* 番地の魅力を取得. */
	public int getCharm() {
		// Charm counts only on searched tiles. Example: soil charmPoint 5, object charm 20, milk
		// 60, water 10: the effective milk is 50, the bonus is 50*20/100 = 10, and the total is
		// 35. The float bonus is truncated by the compound assignment.
		int result = 0;
		if (isSearching()) {
			result = manager.getRecord(typeId).charmPoint;
			MapObject obj = mapObject;
			if (obj != null) {
				result += obj.data.charm;
				if (obj.milk > 0) {
					int milk = (int) AppUtils.clampFloat(obj.milk - obj.water, 0, obj.milk);
					result += milk * obj.data.charm / 100.f;
				}
			}
		}
		return result;
	}

	/* ダウジング終了. */
	public void stopDowsing(Context context) {
		setDowsing(context, false);
	}

	/* 番地調査更新. */
	public void setSearching(Context context, boolean flag) {
		searching = flag;
		refreshView(context);
	}

	public PartRecord getSoilData() {
		return manager.getRecord(typeId);
	}

	public void removeObject(Context context) {
		mapObject = null;
		refreshView(context);
	}

	public long getTime() {
		// Returns the catalogue price entry for the current typeId, widened to long.
		return manager.getPrice(typeId);
	}

	/* 調査モード開始. */
	public void startSearching(Context context) {
		setSearching(context, true);
	}

	public SoilType getSoilType() {
		// Indexes SoilType.values() by typeId, so typeId must be a SoilType ordinal here.
		return SoilType.values()[typeId];
	}

	/* 調査モード終了. */
	public void stopSearching(Context context) {
		setSearching(context, false);
	}

	public boolean isWaterside() {
		return getSoilData().waterFlag;
	}

	public boolean isRiver() {
		return getSoilData().waterOnly;
	}

	/**
	 * Restores the defaults for a fresh tile with BLACK_SOIL. It leaves secretValue, lastUpdate
	 * and dirty as they are and does not save the cell.
	 */
	public void reset() {
		bacteria = 0;
		light = 0;
		dowsing = false;
		searching = false;
		nutrient = 0;
		mapObject = null;
		groundType = GroundType.NONE;
		depth = 0;
		typeId = SoilType.BLACK_SOIL.ordinal();
		water = 300;
	}

	/* 土の情報に従って番地のタイプを更新. */
	public void updateSoilType() {
		ArrayList<PartRecord> records = manager.sortedRecords;
		for (int i = 0; i < records.size(); i++) {
			PartRecord rec = records.get(i);

			// The records are scanned in sortedRecords order and the first match wins, so that
			// order sets priority; if no record matches, typeId stays unchanged. Levels are
			// compared through PartsCatalog.toPercent.
			if (isWithin(rec.water, PartsCatalog.toPercent(water))
					&& isWithin(rec.nutrient, PartsCatalog.toPercent(nutrient))
					&& isWithin(rec.bacteria, PartsCatalog.toPercent(bacteria))) {
				// 舗装の種類へは舗装の土地からのみ変わる.
				if (!rec.pavementFlag || getSoilData().pavementFlag) {
					AppUtils.logDebugObject(this, String.format("type_id %d -> %d", typeId, rec.id));
					typeId = rec.id;
					break;
				}
			}
		}
	}

	/* 番地の値取得. */
	public int getTileValue() {
		return map.indexOf(mapX, mapY);
	}

	/* 隠し要素があるマスか. */
	public boolean hasSecret() {
		boolean result = false;
		// Only TREASURE and PLANT_CLOP count as secrets; every other ground type, MAX included,
		// returns false.
		switch (groundType) {
		case TREASURE: /* FALL_THROUGH.*/
		case PLANT_CLOP:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}


}
